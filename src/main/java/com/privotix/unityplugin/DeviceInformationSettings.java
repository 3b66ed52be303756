package com.privotix.unityplugin;

import java.util.Map;

/**
 * The host's entry to the device-ID masking. DeviceInformationSettingsImpl.init() registers the API
 * when masking is on for the app's channel.
 */
public class DeviceInformationSettings {
    private static volatile API sAPI;

    public static abstract class API {
        abstract void setGameProcess(boolean gameProcess);

        abstract void setMaskCompleteListener(MaskCompleteListener listener);

        abstract void mask();

        abstract int getMaskStatus();
    }

    public interface MaskCompleteListener {
        void onComplete(Map<String, String> retMap);
    }

    static void setAPI(API api) {
        sAPI = api;
    }

    public static int getMaskStatus() {
        API api = sAPI;
        return api == null ? 0 : api.getMaskStatus();
    }

    /**
     * Starts masking; the listener gets the masked IDs by their keys. Returns false when init
     * registered no API (masking is off for this channel).
     */
    public static boolean mask(MaskCompleteListener listener) {
        API api = sAPI;
        if (api == null) return false;
        api.setMaskCompleteListener(listener);
        api.mask();
        return true;
    }
}
