/*
 * Reads the device's Android ID from the system's secure settings, and turns a missing value into
 * an empty string.
 */
package com.privotix.unityplugin.device;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdUtil {
    /** Settings.Secure's ANDROID_ID; "" when the device has none. */
    public static String getAndroidId(Context context, boolean enabled) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
