package com.privotix.unityplugin.device;

import android.media.MediaDrm;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/** The device's identifiers; each getter gives "" when the device has none. Callers pass true. */
public class DeviceUtil {
    /** The advertising ID, which the app sets when Google Play services hands it. */
    public static String sPlayAdId = "";

    /** The app set ID, which the app sets when Google Play services hands it. */
    public static String sAppSetId = "";

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public static String getDeviceUniqueID(boolean enabled) {
        try {
            String serial = Build.getSerial();
            return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAppSetID(boolean enabled) {
        return sAppSetId == null ? "" : sAppSetId;
    }

    /** The Widevine DRM's device unique ID, in hex. */
    public static String getDRMID(boolean enabled) {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            return hex(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), "");
        } catch (Throwable e) {
            return "";
        } finally {
            if (drm != null) drm.close();
        }
    }

    /** The Wi-Fi interface's hardware address, as aa:bb:cc:dd:ee:ff. */
    public static String getMacAddress(boolean enabled) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if ("wlan0".equalsIgnoreCase(ni.getName())) return hex(ni.getHardwareAddress(), ":");
            }
        } catch (Throwable e) {
        }
        return "";
    }

    private static String hex(byte[] bytes, String separator) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
