/*
 * Gets a local step's outcome, tagged with whether the game process ran it, and notices that local
 * data changed.
 */
package com.privotix.unityplugin.us;

import java.util.Map;

public interface DeviceInformationUSLocalListener {
    void onMaskLocalSuccess(boolean gameProcess, Map<String, String> retMap);

    void onMaskLocalFailed(boolean gameProcess, int errorCode, String errorMsg);

    void onLocalDataChange();
}
