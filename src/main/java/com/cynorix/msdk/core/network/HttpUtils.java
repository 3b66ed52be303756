/*
 * Adds every map entry to an OkHttp builder as a header, keeping earlier ones of the same name,
 * and returns that builder for chaining.
 */
package com.cynorix.msdk.core.network;

import java.util.Map;

import okhttp3.Request;

public class HttpUtils {
    public static Request.Builder appendHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder;
    }
}
