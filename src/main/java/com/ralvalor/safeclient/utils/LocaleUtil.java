package com.ralvalor.safeclient.utils;

import android.content.Context;

import com.ralvalor.safeclient.constant.SPKey;

import java.util.Locale;

/**
 * The language setting: follow the system (the default) or a saved language tag.
 */
public class LocaleUtil {
    public static boolean autoChoose(Context context) {
        return (boolean) SharedPreferencesUtil.get(context, SPKey.AUTO_LANGUAGE, true);
    }

    public static Locale getCurrent(Context context) {
        String tag = (String) SharedPreferencesUtil.get(context, SPKey.CURRENT_LANGUAGE, "");
        return tag.isEmpty() ? null : Locale.forLanguageTag(tag);
    }
}
