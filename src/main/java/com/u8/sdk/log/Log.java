/*
 * Passes debug messages unchanged to Android's Log.d under the caller's tag.
 */
package com.u8.sdk.log;

/**
 * Logging for the U8 code.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
