package com.ralvalor.util;

import android.content.Context;

import com.ralvalor.R;
import com.ralvalor.ToastCommon;

public class TextUtils {
    /** PIN input check: an empty PIN is refused with a toast. */
    public static boolean verifyString(Context context, String pin) {
        if (android.text.TextUtils.isEmpty(pin)) {
            ToastCommon.makeText(context, R.string.pin_not_null);
            return false;
        }
        return true;
    }
}
