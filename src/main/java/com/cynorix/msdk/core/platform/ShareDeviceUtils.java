package com.cynorix.msdk.core.platform;

import android.provider.Settings;

import com.cynorix.msdk.core.util.BaseUtil;

/** The device's IDs: the Android ID from the system, the Play services IDs as the app sets them. */
public class ShareDeviceUtils {
    private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();

    private volatile String mGoogleAdId = "";
    private volatile String mGoogleAsId = "";

    public static ShareDeviceUtils getInstance() {
        return INSTANCE;
    }

    public String GetAndroidId() {
        return Settings.Secure.getString(BaseUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void SetGoogleAdId(String adId) {
        mGoogleAdId = adId;
    }

    public String GetGoogleAdId() {
        return mGoogleAdId;
    }

    public void SetGoogleAsId(String asId) {
        mGoogleAsId = asId;
    }

    public String GetGoogleAsId() {
        return mGoogleAsId;
    }
}
