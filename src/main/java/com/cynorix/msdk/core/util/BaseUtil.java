/*
 * Holds the activity that the SDK's caller registers, and hands out its application context and a
 * debug log call.
 */
package com.cynorix.msdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class BaseUtil {
    private static volatile Activity sDefaultActivity;

    /** The SDK's caller hands in its activity before any other call. */
    public static void setDefaultActivity(Activity activity) {
        sDefaultActivity = activity;
    }

    public static Activity getDefaultActivity() {
        return sDefaultActivity;
    }

    public static Context getContext() {
        // Throws NullPointerException until setDefaultActivity has been given a non-null activity.
        return sDefaultActivity.getApplicationContext();
    }

    public static void MSDKLogD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
