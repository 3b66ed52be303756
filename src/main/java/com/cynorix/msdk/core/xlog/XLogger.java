/*
 * Writes each CustomLog to the debug log under the XLogger tag.
 */
package com.cynorix.msdk.core.xlog;

import android.util.Log;

public class XLogger {
    private static final String TAG = "XLogger";

    public static void d(CustomLog log) {
        Log.d(TAG, log.toString());
    }
}
