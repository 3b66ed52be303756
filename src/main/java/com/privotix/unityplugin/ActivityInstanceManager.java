package com.privotix.unityplugin;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The activity that the host registers as its current one. */
public class ActivityInstanceManager {
    private static volatile WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    public static void SetCurrentActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    /** The registered activity; null when none, finishing or destroyed. */
    public static Activity GetCurrentActivity() {
        Activity activity = sCurrentActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }
}
