/*
 * Forwards each call to android.util.Log at the same level. String.valueOf turns a null message
 * into the text "null" before it reaches the platform logger.
 */
package com.ralvalor.safeclient.utils;

/**
 * Thin wrapper over android.util.Log with the project's tag-and-message calls.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
