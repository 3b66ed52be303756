/*
 * Gets a server request's outcome: either a result map, or an error code and message.
 */
package com.privotix.unityplugin.us;

import java.util.Map;

public interface DeviceInformationUSHttpRequestListener {
    void onMaskSuccessFromServer(Map<String, String> retMap);

    void onMaskFailedFromServer(int code, String error);
}
