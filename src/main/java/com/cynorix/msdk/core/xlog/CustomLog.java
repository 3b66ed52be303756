/*
 * A key and value pair that prints as key=value, which XLogger writes as one line.
 */
package com.cynorix.msdk.core.xlog;

/** One event for the SDK's log. */
public class CustomLog {
    private final String mKey;
    private final String mValue;

    public CustomLog(String key, String value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public String toString() {
        return mKey + "=" + mValue;
    }
}
