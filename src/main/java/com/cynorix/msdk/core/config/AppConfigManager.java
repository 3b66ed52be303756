/*
 * Keeps one process-wide pair of primary and backup URLs, which the SDK's caller sets and any
 * thread reads through the volatile field. A null config or an empty primary URL turns the feature
 * off.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

/** The SDK's config, as its caller hands it in. */
public class AppConfigManager {
    private static volatile UsSkyStoneConfig sUsSkyStoneConfig;

    public static void setUsSkyStoneConfig(UsSkyStoneConfig config) {
        sUsSkyStoneConfig = config;
    }

    /** On only with a primary URL. */
    public static boolean isUsSkyStoneEnable() {
        // Reads the field once, so a set on another thread between the null check and the URL read
        // can't leave a null to dereference.
        UsSkyStoneConfig config = sUsSkyStoneConfig;
        return config != null && !TextUtils.isEmpty(config.getSkyStoneUrl());
    }

    public static UsSkyStoneConfig getUsSkyStoneConfig() {
        return sUsSkyStoneConfig;
    }

    public static class UsSkyStoneConfig {
        private final String mSkyStoneUrl;
        private final String mSkyStoneUrlBK;

        public UsSkyStoneConfig(String skyStoneUrl, String skyStoneUrlBK) {
            mSkyStoneUrl = skyStoneUrl;
            mSkyStoneUrlBK = skyStoneUrlBK;
        }

        public String getSkyStoneUrl() {
            return mSkyStoneUrl;
        }

        public String getSkyStoneUrlBK() {
            return mSkyStoneUrlBK;
        }

        /** Valid only with a backup URL. */
        public boolean isBackupValid() {
            return !TextUtils.isEmpty(mSkyStoneUrlBK);
        }
    }
}
