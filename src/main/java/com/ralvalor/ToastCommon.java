package com.ralvalor;

import android.content.Context;
import android.widget.Toast;

/** Short toasts for text or a string resource. */
public class ToastCommon {
    public static void makeText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void makeText(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
