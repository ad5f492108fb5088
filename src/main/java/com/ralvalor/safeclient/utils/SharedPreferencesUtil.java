/*
 * Stores values in the private preference file named by FILE_NAME. The typed setter is chosen from
 * the runtime class of the value, and the typed getter from the runtime class of the default.
 */
package com.ralvalor.safeclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in one preference file; get returns the type of its default.
 */
public class SharedPreferencesUtil {
    public static final String FILE_NAME = "SafeClientShare";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, including Float, Double and null, is stored as its String.valueOf
            // text; for example, 1.5f becomes "1.5" and null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        // commit writes synchronously, blocking the calling thread until the file is saved.
        editor.commit();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = sp(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A String or null default reads a string. If another type is stored under the key,
        // getString throws ClassCastException. A non-String default such as a Float fails the cast
        // here.
        return sp.getString(key, (String) defaultValue);
    }
}
