/*
 * Builds an HttpURLConnection from the settings made before begin and runs it on a new thread. The
 * request body is streamed from the callback's input stream, and the response body goes into the
 * callback's output stream. A status and message are then posted back to the main looper. A
 * failure never throws to the caller: it becomes a response with code -1 and a message made of the
 * URL and the exception.
 */
package com.privotix.common.network.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** One HTTP request, run on its own thread; the callback gets the result on the main thread. */
public class HttpWebRequest {
    private static final String TAG = "HttpWebRequest";

    private final String mUrl;
    /**
     * Insertion-ordered, so headers reach the connection in the order they were added. Adding a
     * name again replaces its value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private boolean mLoggable;
    private String mMethod = "GET";
    /**
     * Zero, the default, means HttpURLConnection waits with no connect timeout.
     */
    private int mConnectTimeoutMS;
    /**
     * Zero, the default, means reads wait with no timeout.
     */
    private int mReadTimeoutMS;
    private boolean mUseCaches = true;

    public HttpWebRequest(String url) {
        mUrl = url;
    }

    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setConnectTimeoutMS(int ms) {
        mConnectTimeoutMS = ms;
    }

    public void setReadTimeoutMS(int ms) {
        mReadTimeoutMS = ms;
    }

    /** HttpURLConnection has no write timeout: the body is written within the connection's own timeouts. */
    public void setWriteTimeoutMS(int ms) {
    }

    public void setContentType(String contentType) {
        addHeader("Content-Type", contentType);
    }

    public void setUseCaches(boolean useCaches) {
        mUseCaches = useCaches;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void begin(final IAsyncCallback callback) {
        // Built on the calling thread but bound to the main looper, so onResult runs on the main
        // thread whichever thread calls begin.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The callback's stream methods run here on the worker thread; only onResult runs on
            // the main thread.
            final Response response = execute(callback);
            main.post(() -> callback.onResult(response));
        }, TAG).start();
    }

    private Response execute(IAsyncCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectTimeoutMS);
            conn.setReadTimeout(mReadTimeoutMS);
            conn.setUseCaches(mUseCaches);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body leaves doOutput off, so nothing is written before the response is read.
            InputStream body = callback.getInputStream();
            if (body != null) {
                conn.setDoOutput(true);
                // The body stream is closed once copied, before the status is requested.
                try (OutputStream out = conn.getOutputStream()) {
                    copy(body, out);
                }
            }
            // Sends the request if it hasn't been sent yet, and blocks until the status line
            // arrives.
            int code = conn.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, where getInputStream
            // would throw. For example, 500 reads getErrorStream, which can be null when there is
            // no body, and then nothing is copied.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (InputStream data = in) {
                    // getContentLength gives -1 when the length header is absent. Only the input
                    // stream is closed here; the output stream is left to the callback.
                    copy(data, callback.getOutputStream(conn.getContentLength()));
                }
            }
            Response response = new Response(code, conn.getResponseMessage());
            if (mLoggable) Log.d(TAG, mMethod + " " + mUrl + " " + response);
            return response;
        } catch (Throwable e) {
            if (mLoggable) Log.e(TAG, mMethod + " " + mUrl + " " + e);
            return new Response(-1, mUrl + " " + e);
        } finally {
            // Releases the connection on success and on failure alike.
            if (conn != null) conn.disconnect();
        }
    }

    // InputStream.transferTo needs Android 13.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1 at end of stream, up to 8192 bytes per read. A 20000-byte
        // body takes writes of 8192, 8192 and 3616 bytes.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Immutable result for onResult: the HTTP status, or -1 when execute caught an exception.
     */
    private static class Response implements IWebResponse {
        private final int mCode;
        private final String mMessage;

        Response(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        @Override
        public int getCode() {
            return mCode;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            return "code:" + mCode + " message:" + mMessage;
        }
    }
}
