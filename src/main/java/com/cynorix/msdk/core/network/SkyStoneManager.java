/*
 * Exchanges device identifiers for encrypted forms over HTTP and caches the results on the device.
 * Each post method builds a JSON body holding an Android ID and either an advertising ID or an app
 * set ID, then posts it asynchronously to the configured endpoint plus the encrypt path. On a
 * successful reply each returned "enc" value is stored through SPHelp, keyed by the raw identifier
 * read again from ShareDeviceUtils. The outcome is reported through an AWSLogCallback on OkHttp's
 * callback thread, and skyStonePost also records success or failure events through XLogger.
 */
package com.cynorix.msdk.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyStoneManager {
    private static final String TAG = "[MSDK]MSDK_SkyStoneManager";
    public static final String SKY_STONE = "SKY_STONE";
    private SharedPreferences preferences;
    /**
     * Rewritten at the start of every post call from the current config, so its value only holds
     * until the next call begins.
     */
    private String SKY_STONE_URL = "";
    private String ENCRYPT_PATH = "/compliance/encrypt";
    /**
     * One client is shared by every request this singleton sends, so calls reuse its connection
     * pool and dispatcher.
     */
    private OkHttpClient client;

    /**
     * Runs once, on the first getInstance call, and needs BaseUtil.getContext() to be ready by
     * then.
     */
    private SkyStoneManager() {
        client = new OkHttpClient();
        preferences = BaseUtil.getContext().getSharedPreferences(SKY_STONE, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The holder class is loaded, and the instance created, only when this is first called; class
     * loading makes that creation happen once.
     */
    public static SkyStoneManager getInstance() {
        return SkyStoneManager.SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static SkyStoneManager INSTANCE = new SkyStoneManager();
    }

    /**
     * Fails fast through the callback when the config is disabled; otherwise it returns right away
     * and the result arrives later on the network thread. isRetry selects the backup endpoint when
     * the config marks it valid.
     */
    public void skyStonePost(String appID, String did, String androidID, String adid, final AWSLogCallback callback, final boolean isRetry) {
        try {
            // Start time for the elapsed-milliseconds figure logged on success.
            final long RequestTimeStart = System.currentTimeMillis();
            Log.i(TAG, "skyStonePost:appID=" + appID + " did=" + did + " androidID" + androidID + " adid=" + adid + " isRetry=" + isRetry);

            if (!AppConfigManager.isUsSkyStoneEnable()) {
                Log.e(TAG, "skyStonePost failed: us config error");
                callback.onFailed();
                return;
            }

            // Example: with isRetry false, or a backup that is not valid, the primary base URL
            // plus "/compliance/encrypt" is used; with isRetry true and a valid backup, the backup
            // base replaces it.
            SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrl() + ENCRYPT_PATH;
            if (isRetry && AppConfigManager.getUsSkyStoneConfig().isBackupValid()) {
                SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrlBK() + ENCRYPT_PATH;
            }

            // Two zeros are appended to the app ID, so "123" is sent as "12300".
            String JSON = generateRequestBodyJson(appID + "00", did, androidID, adid);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON);
            BaseUtil.MSDKLogD(TAG, "requestBody: " + JSON);

            Request.Builder builder = new Request.Builder();
            // The URL is read from the field at this point, so changing the field later does not
            // affect this request.
            Request request = HttpUtils.appendHeaders(builder, getHeaders(JSON)).post(requestBody).url(SKY_STONE_URL).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseUtil.MSDKLogD(TAG, "onFailure: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailed();
                        XLogger.d(new CustomLog("us_encrypt", "failed"));
                        XLogger.d(new CustomLog("us_encrypt_error", e.getMessage()));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read before the status check, so it is logged even for
                        // non-200 replies.
                        String bodyString = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "onResponse: " + bodyString);
                        int httpCode = response.code();
                        if (httpCode != HttpURLConnection.HTTP_OK) {
                            callback.onFailed();
                            XLogger.d(new CustomLog("us_encrypt", "failed"));
                            XLogger.d(new CustomLog("us_encrypt_error", "httpCode=" + httpCode));
                            return;
                        }

                        // A body that is not JSON, or that has no integer "code", throws here and
                        // is handled by the outer catch as a failure.
                        JSONObject jsonObject = new JSONObject(bodyString);
                        int responseCode = jsonObject.getInt("code");
                        if (responseCode == 0) {
                            // Errors while reading "data" or "datas" are swallowed, so a code of 0
                            // always leads to onSuccess, even if nothing was stored. Example:
                            // datas [{"enc":"x","data_type":6}] stores "x" for the Android ID;
                            // other data types are skipped.
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray datas = data.getJSONArray("datas");
                                for (int i = 0; i < datas.length(); ++i) {
                                    JSONObject tmp = datas.getJSONObject(i);
                                    String enc = tmp.getString("enc");
                                    int dataType = tmp.getInt("data_type");
                                    // 6 = Android ID, 11 = advertising ID
                                    if (dataType == 6) {
                                        setSkyStoneAndroidID(enc);
                                    } else if (dataType == 11) {
                                        setSkyStoneADID(enc);
                                    }
                                }
                            } catch (Exception ignored) {}
                            callback.onSuccess();
                            final long RequestTimeEnd = System.currentTimeMillis();
                            // Elapsed wall-clock milliseconds from entering skyStonePost until the
                            // reply has been handled, logged as "success:<ms>".
                            final long RequestTime = RequestTimeEnd - RequestTimeStart;
                            XLogger.d(new CustomLog("us_encrypt", "success:" + RequestTime));
                        } else {
                            callback.onFailed();
                            XLogger.d(new CustomLog("us_encrypt", "failed"));
                            XLogger.d(new CustomLog("us_encrypt_error", "responseCode=" + responseCode));
                        }
                    } catch (Throwable t) {
                        callback.onFailed();
                        XLogger.d(new CustomLog("us_encrypt", "failed"));
                        XLogger.d(new CustomLog("us_encrypt_error", "throwable=" + t));
                    }
                }
            });
        } catch (Throwable t) {
            callback.onFailed();
            XLogger.d(new CustomLog("us_encrypt", "failed"));
            XLogger.d(new CustomLog("us_encrypt_error", "throwable=" + t));
        }
    }

    /**
     * Same exchange as skyStonePost, but the app set ID fills the type 11 slot, the primary URL is
     * always used, and no XLogger records are written.
     */
    public void skyStonePostASID(String appID, String did, String androidID, String asid, final AWSLogCallback callback) {
        try {
            Log.i(TAG, "skyStonePostASID:appID=" + appID + " did=" + did + " androidID" + androidID + " asid=" + asid);

            if (!AppConfigManager.isUsSkyStoneEnable()) {
                Log.e(TAG, "skyStonePostASID failed: us config error");
                callback.onFailed();
                return;
            }

            // There is no retry flag here, so the backup endpoint is never chosen.
            SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrl() + ENCRYPT_PATH;

            String JSON = generateRequestBodyJson(appID + "00", did, androidID, asid);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON);
            BaseUtil.MSDKLogD(TAG, "requestBody: " + JSON);

            Request.Builder builder = new Request.Builder();
            Request request = HttpUtils.appendHeaders(builder, getHeaders(JSON)).post(requestBody).url(SKY_STONE_URL).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseUtil.MSDKLogD(TAG, "onFailure: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailed();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String bodyString = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "onResponse: " + bodyString);
                        int httpCode = response.code();
                        if (httpCode != HttpURLConnection.HTTP_OK) {
                            callback.onFailed();
                            return;
                        }

                        JSONObject jsonObject = new JSONObject(bodyString);
                        int responseCode = jsonObject.getInt("code");
                        if (responseCode == 0) {
                            try {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray datas = data.getJSONArray("datas");
                                for (int i = 0; i < datas.length(); ++i) {
                                    JSONObject tmp = datas.getJSONObject(i);
                                    String enc = tmp.getString("enc");
                                    int dataType = tmp.getInt("data_type");
                                    // 6 = Android ID, 11 = advertising/app set ID
                                    if (dataType == 6) {
                                        setSkyStoneAndroidID(enc);
                                    } else if (dataType == 11) {
                                        // A type 11 entry is stored under the app set ID in this
                                        // variant, not under the advertising ID.
                                        setSkyStoneASID(enc);
                                    }
                                }
                            } catch (Exception ignored) {}
                            callback.onSuccess();
                        } else {
                            callback.onFailed();
                        }
                    } catch (Throwable t) {
                        callback.onFailed();
                    }
                }
            });
        } catch (Throwable t) {
            callback.onFailed();
        }
    }

    /**
     * The key is the Android ID read at save time, not the value passed to the post call, so both
     * must match for a later lookup to hit.
     */
    private void setSkyStoneAndroidID(String enc) {
        Log.d(TAG, "SAVE SKY STONE AndroidID_US=" + enc + ",AndroidID:" + ShareDeviceUtils.getInstance().GetAndroidId());
        SPHelp.getInstance(BaseUtil.getDefaultActivity()).setStringValue(ShareDeviceUtils.getInstance().GetAndroidId(), enc);
    }

    /**
     * The encrypted advertising ID is stored under the raw advertising ID that ShareDeviceUtils
     * returns at save time.
     */
    private void setSkyStoneADID(String enc) {
        Log.d(TAG, "SAVE SKY STONE ADID_US=" + enc + ",ADID:" + ShareDeviceUtils.getInstance().GetGoogleAdId());
        SPHelp.getInstance(BaseUtil.getDefaultActivity()).setStringValue(ShareDeviceUtils.getInstance().GetGoogleAdId(), enc);
    }

    /**
     * The encrypted app set ID is stored under the raw app set ID that ShareDeviceUtils returns at
     * save time.
     */
    private void setSkyStoneASID(String enc) {
        Log.d(TAG, "SAVE SKY STONE ASID_US=" + enc + ",ASID:" + ShareDeviceUtils.getInstance().GetGoogleAsId());
        SPHelp.getInstance(BaseUtil.getDefaultActivity()).setStringValue(ShareDeviceUtils.getInstance().GetGoogleAsId(), enc);
    }

    /**
     * Builds the one header that HttpUtils.appendHeaders adds to the request: the JSON content
     * type.
     */
    private Map<String, String> getHeaders(String requestBody) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    private Map<String, Object> generateCommonParams() {
        Map<String, Object> params = new HashMap<>();
        return params;
    }

    /**
     * Builds the body by replacing placeholders in a fixed template. A null argument makes
     * String.replace throw, and the method then returns an empty string, which is posted as the
     * body.
     */
    private String generateRequestBodyJson(String appId, String did, String androidId, String adid) {
        try {
            // The "datas" value is a JSON string that holds an escaped array, not a nested array,
            // and the secondary ID precedes the Android ID in it.
            String PARAMS = "{\"app_id\":\"_APPID_\",\"did\":\"_DID_\",\"datas\":\"[{\\\"raw\\\":\\\"_AXID_\\\",\\\"data_type\\\":11},{\\\"raw\\\":\\\"_ANDROID_ID_\\\",\\\"data_type\\\":6}]\"}";
            // Values are inserted exactly as given, without JSON escaping. Example: appId "12300"
            // and did "d1" give {"app_id":"12300","did":"d1",...}.
            String REQUEST_JSON = PARAMS.replace("_APPID_", appId).replace("_DID_", did).replace("_AXID_", adid).replace("_ANDROID_ID_", androidId);
            BaseUtil.MSDKLogD(TAG, "generateRequestBody PARAMS: " + REQUEST_JSON);
            return REQUEST_JSON;
        } catch (Throwable t) {
            return "";
        }
    }
}
