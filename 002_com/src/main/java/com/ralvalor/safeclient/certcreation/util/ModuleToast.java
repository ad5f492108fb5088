package com.ralvalor.safeclient.certcreation.util;

import android.content.Context;
import android.support.annotation.StringRes;

import com.ralvalor.ToastCommon;

/**
 * Callers can pass either literal text or a string resource; both go to ToastCommon.
 */
public class ModuleToast {

    public static void show(Context context, String content) {
        ToastCommon.makeText(context, content);
    }

    public static void show(Context context, @StringRes int resId) {
        ToastCommon.makeText(context, resId);
    }
}
