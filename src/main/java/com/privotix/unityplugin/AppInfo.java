package com.privotix.unityplugin;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App values that the host sets once at start, and the plug-in's file cache in the files dir. */
public class AppInfo {
    private static volatile String sChannel = "";
    private static volatile boolean sDebugMode = false;

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static String getChannel() {
        return sChannel;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /** The text of the file named key in the files dir; "" when there is none. */
    public static String readFileCache(Context context, String key) {
        try {
            File file = new File(context.getFilesDir(), key);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Throwable e) {
            return "";
        }
    }

    public static void writeFileCache(Context context, String key, String text) {
        try {
            Files.write(new File(context.getFilesDir(), key).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
        }
    }
}
