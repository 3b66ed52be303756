package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

public class AndroidUtile {
    private static final String TAG = "AndroidUtile";

    /** Ends the game: the activity's task, then the process. */
    public static void ExitGame(Activity activity) {
        activity.finishAndRemoveTask();
        Process.killProcess(Process.myPid());
    }

    /** Opens the mail app on the address with the text. */
    public static void sendEmail(String address, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendEmail, no mail app: " + e);
        }
    }
}
