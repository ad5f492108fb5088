/*
 * Keeps a quit flag through SharedPreferencesUtil under one key; the two setters write true and
 * false, and the getter reads the flag back.
 */
package com.ralvalor.safeclient.wrapper;

import android.content.Context;

import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.SharedPreferencesUtil;

/**
 * 常用来判断用户是否退出
 */
public class QuitWrapper {
    /**
     * Preference key shared by all three methods; changing it leaves flags written under the old
     * key unread.
     */
    public static final String QUIT = "quit";
    public static final String TAG = "QuitWrapper";

    /**
     * 服务断开前设置
     */
    public static void setHasBeenQuit(Context context) {
        Log.d(TAG,"set quit flag");
        SharedPreferencesUtil.put(context, QUIT, true);
    }

    /**
     * 服务开启后重置
     */
    public static void resetHasBeenQuit(Context context) {
        Log.d(TAG,"reset quit flag");
        SharedPreferencesUtil.put(context, QUIT, false);
    }

    /**
     * 获取退出标志
     */
    public static boolean getHasBeenQuit(Context context) {
        // Before either setter has run, the default false is returned.
        return (boolean)SharedPreferencesUtil.get(context, QUIT, false);
    }
}
