package com.privotix.common.network.http;

import java.io.InputStream;
import java.io.OutputStream;

public interface IAsyncCallback {
    /** The request body; null for none. */
    InputStream getInputStream();

    /** Where the response body goes; contentLength is -1 when the server gives none. */
    OutputStream getOutputStream(int contentLength);

    void onResult(IWebResponse response);
}
