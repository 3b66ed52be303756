/*
 * Masks a fixed set of device identifiers for the distribution channels listed in a string
 * resource. It sends the raw values to an encryption endpoint and caches the encrypted results in
 * files under the app's files directory. init registers the implementation only for a matching
 * channel, and mask collects the raw values and hands them to the nested local checker. That
 * checker reuses cached results, waits for another process to write them, or asks this class to
 * start server requests, which retry with an address fallback and report back through listener
 * callbacks. A shared status moves from 0 to 3 so that only the first delivered result counts.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.common.network.http.HttpWebRequest;
import com.privotix.common.network.http.IAsyncCallback;
import com.privotix.common.network.http.IWebResponse;
import com.privotix.unityplugin.device.AndroidIdUtil;
import com.privotix.unityplugin.device.DeviceUtil;
import com.privotix.unityplugin.us.DeviceInformationUSHttpRequestListener;
import com.privotix.unityplugin.us.DeviceInformationUSLocalListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the registered API implementation and as the listener for both nested helpers, so
 * local-cache outcomes and server outcomes all come back to the callbacks below, which advance
 * mMaskStatus and notify the completion listener.
 */
public class DeviceInformationSettingsImpl extends DeviceInformationSettings.API implements DeviceInformationUSLocalListener, DeviceInformationUSHttpRequestListener {
    private static final String TAG = "DeviceInfoSettingsImpl";

    /**
     * Set by init when the current channel is in the configured list; being static and never
     * cleared here, once true it stays true for the process.
     */
    private static boolean mMask = false;

    /**
     * True in the game process; the local checker uses it to choose between waiting for the result
     * cache and computing it, and onMaskLocalFailed shows its dialog only when it is true.
     */
    private boolean mGameProcess = false;

    private final Context mAppContext;

    /**
     * Masking progress: 0 before mask, 1 while identifiers are read, 2 once read, 3 once a result
     * has been delivered; status 3 makes later server results and pending retries drop out.
     */
    private final AtomicInteger mMaskStatus = new AtomicInteger(0);

    /**
     * Raw identifier values keyed by the mask_id_ names; the same map instance is shared with the
     * local checker and every request, so its key set defines both the raw cache contents and the
     * request body.
     */
    private final Map<String, String> mRawData = new HashMap<String, String>();

    /**
     * Per-key data_type codes that exec sends alongside each raw value.
     */
    private final Map<String, Integer> mDataTypeMap = new HashMap<String, Integer>();

    private DeviceInformationSettings.MaskCompleteListener mMaskCompleteListener;

    private DeviceInformationUSLocal mDeviceInformationUSLocal;

    /**
     * Created on the first data change to schedule mRTryIP on the main thread, and cleared again
     * when a server success cancels it, so at most one delayed request is pending at a time.
     */
    private Handler mHandler;
    private Runnable mRTryIP;

    /**
     * Connect, read and write timeout in milliseconds, applied to every request.
     */
    private static final int TIMEOUT = 7000;

    public DeviceInformationSettingsImpl(Context context) {
        // Keeps only the application context, which is also what file access and the local checker
        // use.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Decides whether masking applies to this app and, if it does, registers a new implementation;
     * a null context returns before anything is registered.
     */
    public static void init(Context context, boolean gameProcess) {
        if (context == null) return;
        // Default comma-separated channel list, used unless the string resource below exists and
        // is non-empty; any failure while looking it up is swallowed and keeps the default.
        String channels = "and_mcggunitedstates";
        try {
            Resources res = context.getResources();
            int id = res.getIdentifier("mlsdk_mask_id_channels", "string", context.getPackageName());
            if (id > 0) {
                String value = res.getString(id);
                if (!TextUtils.isEmpty(value)) {
                    channels = value;
                }
            }
        } catch (Throwable e) {
        }
        // Entries are compared with exact equals and are not trimmed: for a resource value of a,b
        // and channel b the flag is set, while a, b yields the entry " b", which does not match.
        String[] channel = channels.split(",");
        String src_channel = AppInfo.getChannel();
        for (String item : channel) {
            if (item != null && item.equals(src_channel)) {
                mMask = true;
                break;
            }
        }
        if (!mMask) return;
        DeviceInformationSettings.API api = new DeviceInformationSettingsImpl(context.getApplicationContext());
        // The process flag must be set before registration, because mask copies it into the local
        // checker.
        api.setGameProcess(gameProcess);
        DeviceInformationSettings.setAPI(api);
    }

    @Override
    void setGameProcess(boolean gameProcess) {
        mGameProcess = gameProcess;

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "setGameProcess, " + gameProcess);
        }
    }

    @Override
    void setMaskCompleteListener(DeviceInformationSettings.MaskCompleteListener listener) {
        mMaskCompleteListener = listener;
    }

    @Override
    void mask() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "mask");
        }

        // Callers of getMaskStatus can observe 1 and then 2 before any result exists.
        mMaskStatus.set(1);

        // Each getter is called with true; the advertising id comes from a static field and may be
        // null, which checkDefaultProc treats as an empty string.
        mRawData.put("mask_id_device_uniqueid", DeviceUtil.getDeviceUniqueID(true));
        mRawData.put("mask_id_android_id", AndroidIdUtil.getAndroidId(mAppContext, true));
        mRawData.put("mask_id_advertising_id", DeviceUtil.sPlayAdId);
        mRawData.put("mask_id_appset_id", DeviceUtil.getAppSetID(true));
        mRawData.put("mask_id_drm_id", DeviceUtil.getDRMID(true));
        mRawData.put("mask_id_mac_address", DeviceUtil.getMacAddress(true));

        mMaskStatus.set(2);

        if (AppInfo.isDebugMode()) {
            for (Map.Entry<String, String> entry : mRawData.entrySet()) {
                Log.d(TAG, "mask, raw: " + entry.getKey() + ":" + entry.getValue());
            }
        }

        // Every key put into mRawData above needs an entry here, since exec looks each raw key up
        // in this map when building the body.
        mDataTypeMap.put("mask_id_device_uniqueid", 0);

        mDataTypeMap.put("mask_id_android_id", 4);

        mDataTypeMap.put("mask_id_advertising_id", 11);

        mDataTypeMap.put("mask_id_appset_id", 0);

        mDataTypeMap.put("mask_id_drm_id", 0);

        mDataTypeMap.put("mask_id_mac_address", 12);

        // check runs synchronously on the calling thread; in the game process it can block that
        // thread for up to 42 seconds while polling for the result file.
        mDeviceInformationUSLocal = new DeviceInformationUSLocal(mGameProcess, mAppContext, mRawData, this);
        mDeviceInformationUSLocal.check();
    }

    @Override
    int getMaskStatus() {
        return mMaskStatus.get();
    }

    /**
     * Called when cached results are usable; setting 3 makes any later server result or retry drop
     * out. The completion listener must be set before mask, since it is called here directly.
     */
    @Override
    public void onMaskLocalSuccess(boolean gameProcess, Map<String, String> retMap) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskLocalSuccess");
        }

        mMaskStatus.set(3);

        mMaskCompleteListener.onComplete(retMap);
    }

    /**
     * Appends the failure to the error log in every process, but only the game process goes on to
     * show a dialog.
     */
    @Override
    public void onMaskLocalFailed(boolean gameProcess, int errorCode, String errorMsg) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskLocalFailed. code:" + errorCode + " msg:" + errorMsg);
        }

        mDeviceInformationUSLocal.writeErrorData(errorCode, errorMsg);

        if (!gameProcess) return;

        // A current activity is needed to host the dialog; without one the failure is only logged.
        final Activity act = ActivityInstanceManager.GetCurrentActivity();
        if (act == null) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onMaskLocalFailed, activity is null or finishing or destroyed");
            }
            return;
        }

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be dismissed: Exit leaves the game, and Confirm reads the
                // accumulated error log and sends it as the email body.
                new AlertDialog.Builder(act)
                        .setTitle("Send email")
                        .setMessage("Please write down your game account ID, nickname, server and feedback, then send to email (tap the email and copy it to clipboard) support@studio.example. Customer service will get back to you later.")
                        .setNegativeButton("Exit", (dialog, which) -> {
                            AndroidUtile.ExitGame(act);
                        })
                        .setPositiveButton("Confirm", (dialog, which) -> {
                            String data = mDeviceInformationUSLocal.readErrorData();

                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "Send email, data:" + data);
                            }

                            AndroidUtile.sendEmail("support@studio.example", data, act);
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * Starts two requests at once, each against its own host with its own address fallback for
     * late retries; the first success to reach onMaskSuccessFromServer wins.
     */
    @Override
    public void onLocalDataChange() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onLocalDataChange");
        }

        new DeviceInformationUSHttpRequest(mRawData, mDataTypeMap,
                this,
                "https://mask-api.studio.example",
                "http://203.0.113.10"
        ).exec();
        new DeviceInformationUSHttpRequest(mRawData, mDataTypeMap,
                this,
                "https://mask-api-backup.studio.example",
                "http://203.0.113.11"
        ).exec();

        // While mHandler is set no second delayed request is scheduled; after 3000 ms on the main
        // thread a third request starts directly on an address unless a server success has
        // cancelled it first.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());

            mRTryIP = new Runnable() {
                @Override
                public void run() {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "onLocalDataChange, request via ip");
                    }

                    new DeviceInformationUSHttpRequest(mRawData, mDataTypeMap,
                            DeviceInformationSettingsImpl.this,
                            "http://203.0.113.10",
                            "http://203.0.113.11"
                    ).exec();
                }
            };

            mHandler.postDelayed(mRTryIP, 3000);
        }
    }

    /**
     * Cancels the pending delayed request so it is not sent once a result exists.
     */
    @Override
    public void onMaskSuccessFromServer(Map<String, String> retMap) {
        if (mHandler != null && mRTryIP != null) {
            mHandler.removeCallbacks(mRTryIP);

            mRTryIP = null;
            mHandler = null;
        }

        // With two or three requests in flight, only the first success proceeds; a cached-result
        // success in onMaskLocalSuccess also sets 3 and blocks these.
        if (mMaskStatus.get() == 3) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onMaskSuccessFromServer, drop data by mask status(finish)");
            }
            return;
        }

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskSuccessFromServer");
        }

        // Status reaches 3 before the listener is notified, and the result cache is written last;
        // the game process polls for that file, and the default process reuses it on a later run
        // when the raw values are unchanged.
        mMaskStatus.set(3);

        mMaskCompleteListener.onComplete(retMap);

        mDeviceInformationUSLocal.setNewData(retMap);
    }

    /**
     * Shortens the failure text before logging: a message with UnknownHostException becomes
     * UnknownHostException-backup if it mentions backup, else UnknownHostException; a
     * ConnectException naming the first fallback address becomes ConnectException_i0 and any other
     * ConnectException_i1; other text loses its schemes, the mask-api fragment and the endpoint
     * path, and the two addresses become _i0 and _i1.
     */
    @Override
    public void onMaskFailedFromServer(int code, String error) {
        String t = error;
        if (t != null && t.contains("UnknownHostException")) {
            if (t.contains("backup")) t = "UnknownHostException-backup";
            else t = "UnknownHostException";
        }
        if (t != null && t.contains("ConnectException")) {
            if (t.contains("203.0.113.10")) t = "ConnectException_i0";
            else t = "ConnectException_i1";
        }
        if (t != null) {
            t = t.replace("https://", "");
            t = t.replace("http://", "");
            t = t.replace("mask-api", "");
            t = t.replace("203.0.113.10", "_i0");
            t = t.replace("203.0.113.11", "_i1");
            t = t.replace("compliance/encrypt", "");
        }
        error = t;

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskFailedFromServer, code:" + code + " msg:" + error);
        }

        // Only the error log is updated here; server failures neither notify the completion
        // listener nor show the dialog.
        mDeviceInformationUSLocal.writeErrorData(code, error);
    }

    /**
     * Compares the current raw identifiers with files in the app's files directory and decides,
     * per process, whether cached results can be reused, must be awaited or must be fetched;
     * outcomes reach the listener through onError, onSuccess and onDataChange, which catch and log
     * listener exceptions.
     */
    private static class DeviceInformationUSLocal {
        private static final String TAG = "DeviceInfoSettingsLocal";

        /**
         * Names of the result cache, the raw snapshot those results belong to, and the appended
         * error log; the File fields below use the same names as the keys passed to AppInfo's
         * cache reads and writes.
         */
        private static final String sCacheKey = "mlsdk_deviceinformation_us";
        private static final String sCacheKeyRaw = "mlsdk_deviceinformation_us_raw";
        private static final String sKeyErrorData = "mlsdk_deviceinformation_us_errordata";

        private final boolean mGameProcess;
        private final Context mAppContext;
        private final Map<String, String> mRawMap;
        private final DeviceInformationUSLocalListener mListener;

        private final File mRawFile, mRetFile;
        private final File mErrorDataFile;

        /**
         * Filled with one entry per raw key from the cached results before onSuccess hands it to
         * the listener.
         */
        private final Map<String, String> mRetMap = new HashMap<String, String>();

        public DeviceInformationUSLocal(
                boolean gameProcess,
                Context context,
                Map<String, String> rawMap,
                DeviceInformationUSLocalListener listener
        ) {
            mGameProcess = gameProcess;

            mAppContext = context;

            mRawMap = rawMap;

            mListener = listener;

            String dir = mAppContext.getFilesDir().getAbsolutePath();

            mRawFile = new File(dir, sCacheKeyRaw);

            mRetFile = new File(dir, sCacheKey);

            mErrorDataFile = new File(dir, sKeyErrorData);
        }

        /**
         * The default process clears the error log first and then computes; the game process only
         * waits. Any exception escaping either path is reported as -60.
         */
        public void check() {
            try {
                if (!mGameProcess) {
                    deleteErrorData();
                    checkDefaultProc();
                } else {
                    checkGameProc();
                }
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "check, Exception:" + e);
                }

                onError(-60, e.toString());
            }
        }

        /**
         * Whether the raw snapshot file existed, and its text; only checkDefaultProc uses them.
         */
        boolean mbCacheRawExists = false;

        String mCacheRawData = null;

        private void checkDefaultProc() {
            try {
                mbCacheRawExists = mRawFile.exists();
                if (mbCacheRawExists) {
                    mCacheRawData = AppInfo.readFileCache(mAppContext, sCacheKeyRaw);
                } else {
                    // Without a raw snapshot, any result file is deleted, since its results cannot
                    // be matched to raw values.
                    if (mRetFile.exists()) {
                        mRetFile.delete();
                    }

                    mCacheRawData = "";
                }

                JSONObject tmp = TextUtils.isEmpty(mCacheRawData) ? new JSONObject() : new JSONObject(mCacheRawData);

                boolean changed = false;

                // A value counts as changed when it differs from the cached one, null being read
                // as empty: cached android id a against current b sets changed and overwrites that
                // entry, while keys present only in the cache are kept.
                for (Map.Entry<String, String> entry : mRawMap.entrySet()) {
                    String k = entry.getKey();

                    String v = entry.getValue();
                    if (v == null) v = "";

                    if (!v.equals(tmp.optString(k, ""))) {
                        changed = true;

                        tmp.put(k, v);
                    }
                }

                // Changed values invalidate stored results: the result file is deleted before the
                // new raw snapshot is written, and then a server fetch is started through
                // onDataChange.
                if (changed) {
                    if (mRetFile.exists()) {
                        mRetFile.delete();
                    }

                    AppInfo.writeFileCache(mAppContext, sCacheKeyRaw, tmp.toString());

                    onDataChange();
                } else {
                    // Unchanged values reuse the result file if it has content; a missing result
                    // file, or an empty one (deleted first), leads to a server fetch instead.
                    mbCacheExists = mRetFile.exists();
                    if (!mbCacheExists) {
                        onDataChange();
                    } else {
                        mCacheData = AppInfo.readFileCache(mAppContext, sCacheKey);
                        if (TextUtils.isEmpty(mCacheData)) {
                            mbCacheExists = false;

                            mRetFile.delete();

                            onDataChange();
                        } else {
                            // Keys missing from the cached results map to an empty string.
                            JSONObject jsonObject = new JSONObject(mCacheData);

                            for (Map.Entry<String, String> entry : mRawMap.entrySet()) {
                                String k = entry.getKey();

                                mRetMap.put(k, jsonObject.optString(k, ""));
                            }

                            onSuccess();
                        }
                    }
                }

            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "DeviceInformationUSLocal, check, default proc, Exception:" + e);
                }

                // Failures while reading or parsing either cache report -59.
                onError(-59, e.toString());
            }
        }

        /**
         * Result-cache presence and text, used by both process paths.
         */
        boolean mbCacheExists = false;

        String mCacheData = null;

        // Waits for the default process to write the masked cache file.
        private void checkGameProc() {
            // Polls every 16 ms for up to 42 seconds; if the file never appears, -57 is reported.
            final int durationMax = 42 * 1000;
            long begin = System.currentTimeMillis();
            do {
                mbCacheExists = mRetFile.exists();

                long duration = System.currentTimeMillis() - begin;
                if (mbCacheExists || duration >= durationMax) break;

                try {
                    Thread.sleep(16);
                } catch (Throwable e) {
                }
            } while (true);

            if (!mbCacheExists) {
                onError(-57, null);
            } else {
                try {
                    // After the file appears there is an 8 ms pause before reading; an empty read
                    // reports -56 and unparsable content -58.
                    Thread.sleep(8);
                } catch (Throwable e) {
                }

                mCacheData = AppInfo.readFileCache(mAppContext, sCacheKey);
                if (TextUtils.isEmpty(mCacheData)) {
                    onError(-56, null);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(mCacheData);

                        for (Map.Entry<String, String> entry : mRawMap.entrySet()) {
                            String k = entry.getKey();

                            String v = jsonObject.optString(k, "");

                            mRetMap.put(k, v);
                        }

                        onSuccess();
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "DeviceInformationUSLocal, check, game proc, Exception:" + e);
                        }

                        onError(-58, e.toString());
                    }
                }
            }
        }

        /**
         * Replaces the result cache with the server map, whose keys onResult took from the raw
         * keys; a write failure reports -55 through the same failure callback as the checks.
         */
        public void setNewData(Map<String, String> data) {
            try {
                JSONObject object = new JSONObject();

                for (Map.Entry<String, String> entry : data.entrySet()) {
                    object.put(entry.getKey(), entry.getValue());
                }

                AppInfo.writeFileCache(mAppContext, sCacheKey, object.toString());
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "setNewData, Exception:" + e);
                }

                onError(-55, e.toString());
            }
        }

        /**
         * Appends one line per failure with the current date, code and message, a null message
         * written as empty; the log keeps growing until the default process deletes it at the
         * start of check.
         */
        public void writeErrorData(int errorCode, String errorMsg) {
            String oldData = AppInfo.readFileCache(mAppContext, sKeyErrorData);

            String newData = oldData + String.format("\n%s ErrorCode:%s\tErrorMsg:%s", new Date().toString(), errorCode, errorMsg == null ? "" : errorMsg);

            AppInfo.writeFileCache(mAppContext, sKeyErrorData, newData);
        }

        /**
         * Returns the accumulated log, or an empty string when the read yields null, for use as
         * the email body.
         */
        public String readErrorData() {
            String data = AppInfo.readFileCache(mAppContext, sKeyErrorData);

            return data == null ? "" : data;
        }

        /**
         * Called only from check in the default process, so each run there starts a fresh log.
         */
        public void deleteErrorData() {
            if (mErrorDataFile.exists()) {
                mErrorDataFile.delete();
            }
        }

        /**
         * Listener calls run inside try blocks so a throwing listener does not escape into check
         * or the request callbacks.
         */
        private void onError(int errorCode, String errorMsg) {
            try {
                mListener.onMaskLocalFailed(mGameProcess, errorCode, errorMsg);
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onError, Exception:" + e);
                }
            }
        }

        private void onSuccess() {
            try {
                mListener.onMaskLocalSuccess(mGameProcess, mRetMap);
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onSuccess, Exception:" + e);
                }
            }
        }

        private void onDataChange() {
            try {
                mListener.onLocalDataChange();
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onDataChange, Exception:" + e);
                }
            }
        }
    }

    /**
     * Sends the raw identifiers to one host's encrypt endpoint and maps the encrypted values back
     * to their keys; a failed attempt re-runs exec on the same instance, so per-attempt state such
     * as the response buffer, key order, try count and current host lives in fields.
     */
    private static class DeviceInformationUSHttpRequest {
        private static final String TAG = "DeviceInfoSettingsHttp";

        private int mRespCode;
        private String mRespMsg;

        private final Map<String, String> mRawMap;
        /**
         * Key order of the request array: response entry i is stored under parametersIds.get(i),
         * so the server's array must follow the request order.
         */
        private final List<String> parametersIds = new ArrayList<>();
        private final Map<String, Integer> mDataTypeMap;
        private final Map<String, String> mRetMap = new HashMap<String, String>();
        /**
         * Response body buffer handed to the HTTP layer and reused across retries.
         */
        private ByteArrayOutputStream mBaos = null;
        private final DeviceInformationUSHttpRequestListener mListener;
        private String mHost;
        private String mIP;
        /**
         * Number of retries already made; onFailed compares it with 3 and 5.
         */
        private int mReqTryCount = 0;

        private String currHost;

        public DeviceInformationUSHttpRequest(
                Map<String, String> rawMap,
                Map<String, Integer> dataTypeMap,
                DeviceInformationUSHttpRequestListener listener,
                String host,
                String ip
        ) {
            mRawMap = rawMap;
            mListener = listener;
            mDataTypeMap = dataTypeMap;
            mHost = host;
            mIP = ip;
            currHost = host;
        }

        /**
         * Builds the body, posts it to currHost plus the encrypt path and parses the response
         * asynchronously; every failure path ends in onFailed with its own code.
         */
        public void exec() {
            final String reqDataStr;

            JSONObject reqData = new JSONObject();
            try {
                // The datas field holds the JSON array serialized to a string rather than a nested
                // array; each element carries data_type and raw for one key.
                reqData.put("app_id", "YOUR_APP_ID");

                JSONArray datas = new JSONArray();

                // Cleared on each attempt so a retry rebuilds the same key order instead of
                // appending to it.
                parametersIds.clear();

                for (Map.Entry<String, String> entry : mRawMap.entrySet()) {
                    JSONObject data = new JSONObject();

                    data.put("data_type", mDataTypeMap.get(entry.getKey()));

                    data.put("raw", entry.getValue());

                    datas.put(data);

                    parametersIds.add(entry.getKey());
                }

                reqData.put("datas", datas.toString());
            } catch (Throwable e) {
                // A failure while building the body is only logged, and whatever was built so far
                // is still sent.
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "exec, create request body Exception:" + e);
                }
            }
            reqDataStr = reqData.toString();

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "exec, request." + currHost + " body:" + reqDataStr);
            }

            String enc_url = currHost + "/compliance/encrypt";

            HttpWebRequest webRequest = new HttpWebRequest(enc_url);

            webRequest.setLoggable(AppInfo.isDebugMode());

            webRequest.setMethod("POST");

            webRequest.setConnectTimeoutMS(TIMEOUT);

            webRequest.setReadTimeoutMS(TIMEOUT);

            webRequest.setWriteTimeoutMS(TIMEOUT);

            webRequest.setContentType("application/json; charset=UTF-8");

            webRequest.setUseCaches(false);

            // The Device_ID header carries the raw android id from the shared map.
            webRequest.addHeader("Device_ID", mRawMap.get("mask_id_android_id"));

            webRequest.begin(new IAsyncCallback() {
                // Supplies the request body as UTF-8 bytes, creating a new stream on each call.
                @Override
                public InputStream getInputStream() {
                    InputStream in = null;
                    try {
                        in = new ByteArrayInputStream(reqDataStr.getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "exec, request, getInputStream, Exception:" + e);
                        }
                    }
                    return in;
                }

                @Override
                public OutputStream getOutputStream(int contentLength) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "exec, http, getOutputStream, code:" + contentLength);
                    }
                    // Resetting the buffer keeps a retry's response from being appended to the
                    // previous one.
                    if (mBaos != null) {
                        mBaos.reset();
                    } else {
                        mBaos = new ByteArrayOutputStream();
                    }
                    return mBaos;
                }

                @Override
                public void onResult(IWebResponse response) {
                    if (response == null) {
                        onFailed(-100, null);
                    } else {
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "exec, http, resp. host:" + currHost + " " + response.toString());
                        }
                        mRespCode = response.getCode();
                        mRespMsg = response.getMessage();
                        // A non-200 HTTP status passes the HTTP code and message to onFailed.
                        if (mRespCode != 200) {
                            onFailed(mRespCode, mRespMsg);
                        } else {
                            try {
                                if (mBaos == null) {
                                    onFailed(-98, null);
                                } else {
                                    // Decoded with the platform default charset.
                                    String strData = new String(mBaos.toByteArray());

                                    if (AppInfo.isDebugMode()) {
                                        Log.d(TAG, "mask, http, resp. data:" + strData);
                                    }

                                    if (TextUtils.isEmpty(strData)) {
                                        onFailed(-97, null);
                                    } else {
                                        JSONObject jsonObject = new JSONObject(strData);
                                        // Inside the body, code 0 means success; a missing code
                                        // reads as -95 and fails like any other non-zero code.
                                        mRespCode = jsonObject.optInt("code", -95);
                                        mRespMsg = jsonObject.optString("message", "");
                                        if (mRespCode != 0) {
                                            onFailed(mRespCode, mRespMsg);
                                        } else {
                                            JSONObject data = jsonObject.optJSONObject("data");
                                            if (data == null) {
                                                onFailed(-94, null);
                                            } else {
                                                JSONArray datas = data.optJSONArray("datas");
                                                if (datas == null) {
                                                    onFailed(-93, null);
                                                } else {
                                                    final int length = datas.length();
                                                    // The response array needs exactly one entry per raw
                                                    // key, else -92; with the six keys mask puts, six
                                                    // entries are required.
                                                    if (length != mRawMap.size()) {
                                                        onFailed(-92, null);
                                                    } else {
                                                        for (int i = 0; i < length; i++) {
                                                            JSONObject d = datas.optJSONObject(i);

                                                            // A non-object entry or a missing enc field stores
                                                            // an empty string for that key.
                                                            String v = d != null ?
                                                                    d.optString("enc", "") :
                                                                    "";

                                                            mRetMap.put(parametersIds.get(i), v);
                                                        }
                                                        onSuccess();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                String errorMsg = "mask, onResult, Exception:" + e;

                                if (AppInfo.isDebugMode()) {
                                    Log.e(TAG, errorMsg);
                                }

                                // Parse or lookup exceptions report -99, with the exception text
                                // kept in mRespMsg.
                                mRespMsg = e.toString();

                                onFailed(-99, errorMsg);
                            }
                        }
                    }
                }
            });
        }

        // Retries up to five times, switching from the host to the IP after the third retry.
        private void onFailed(int errorCode, String errorMsg) {
            // Ends without retrying or reporting once DeviceInformationSettings.getMaskStatus()
            // returns 3, so requests that lose the race stop quietly.
            if (DeviceInformationSettings.getMaskStatus() == 3) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onFailed, break retry by mask status(finish)");
                }
                return;
            }

            mRespCode = errorCode;
            mRespMsg = errorMsg;

            // Trace: attempts at counts 0 through 3 use the host; at count 3 currHost switches to
            // the address, so counts 4 and 5 use it; the failure at count 5 is reported, six
            // attempts in all.
            if (mReqTryCount >= 5) {
                mListener.onMaskFailedFromServer(errorCode, errorMsg);
            } else {
                if (mReqTryCount == 3) {
                    currHost = mIP;
                }

                mReqTryCount++;

                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onFailed, retry i:" + mReqTryCount + " host:" + currHost);
                }

                // The body is rebuilt from the shared raw map on each retry, so a retry sends the
                // map's values as they are at that moment.
                exec();
            }
        }

        /**
         * Clears the stored response state before handing the key-to-encrypted-value map to the
         * listener; listener exceptions are only logged.
         */
        private void onSuccess() {
            mRespCode = 0;
            mRespMsg = null;

            try {
                mListener.onMaskSuccessFromServer(mRetMap);
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onSuccess, Exception:" + e);
                }
            }
        }
    }
}
