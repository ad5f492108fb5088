/*
 * Toast helpers that pass text or a string resource to ToastCommon, plus a throttled variant that
 * tracks the last resource ID and time in static fields.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.content.Context;
import android.support.annotation.StringRes;

import com.ralvalor.ToastCommon;

public class ModuleToast {

    public static void show(Context context, String content) {
        ToastCommon.makeText(context, content);
    }

    public static void show(Context context, @StringRes int resId) {
        ToastCommon.makeText(context, resId);
    }

    private static int lastResId;
    private static long lastTime;

    /** Shows the text unless the same text was shown in the last two seconds. */
    public static void showNoRepeat(Context context, @StringRes int resId) {
        long now = System.currentTimeMillis();
        // For example, the same ID at 0 ms and 1500 ms shows once. The time is updated even when
        // nothing is shown, so calls every second keep suppressing it.
        if (resId != lastResId || now - lastTime > 2000) {
            show(context, resId);
        }
        lastResId = resId;
        lastTime = now;
    }
}
