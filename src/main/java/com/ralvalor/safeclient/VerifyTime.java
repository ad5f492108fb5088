/*
 * Keeps the last authentication outcome and its time in the private preferences file VerifyTime;
 * commit writes synchronously, and reads fall back to false and 0 when nothing was stored.
 */
package com.ralvalor.safeclient;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time of the last successful authentication, written once per connection.
 */
public class VerifyTime {
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("VerifyTime", Context.MODE_PRIVATE);
    }

    public static void writeVerifySuccess(Context context, boolean success) {
        sp(context).edit().putBoolean("success", success).commit();
    }

    public static boolean readLastVerifySuccess(Context context) {
        return sp(context).getBoolean("success", false);
    }

    public static void writeVerifyTime(Context context) {
        // The time is wall-clock milliseconds since the epoch, so a changed device clock shifts
        // it.
        sp(context).edit().putLong("time", System.currentTimeMillis()).commit();
    }

    public static long readLastVerifyTime(Context context) {
        return sp(context).getLong("time", 0);
    }
}
