package com.privotix.common.network.http;

public interface IWebResponse {
    /** The HTTP status; negative when the connection failed. */
    int getCode();

    String getMessage();
}
