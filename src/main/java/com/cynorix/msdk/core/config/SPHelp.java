/*
 * Writes strings into the SDK's private preferences file. getInstance builds a new wrapper on
 * every call, and apply() updates memory at once and writes to disk in the background.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's SharedPreferences file. */
public class SPHelp {
    public static final String SP_NAME = "msdk_sp";

    private final SharedPreferences mPreferences;

    private SPHelp(Context context) {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SPHelp getInstance(Context context) {
        return new SPHelp(context);
    }

    public void setStringValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
