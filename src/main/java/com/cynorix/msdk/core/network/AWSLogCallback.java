/*
 * Tells a caller whether a request ended in success or in failure.
 */
package com.cynorix.msdk.core.network;

public interface AWSLogCallback {
    void onSuccess();

    void onFailed();
}
