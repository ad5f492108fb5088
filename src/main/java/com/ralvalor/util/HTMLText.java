package com.ralvalor.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.R;

import java.util.ArrayList;

public class HTMLText {
    /** The permission request text: the lead sentence and one line per missing permission. */
    public static String formatPermissionText(Context context, ArrayList<String> items) {
        return context.getString(R.string.verify_permission_content) + TextUtils.join("", items);
    }
}
