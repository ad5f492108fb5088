/*
 * Reads string resources through a Context and finds the start offset of the n-th regex match in a
 * string.
 */
package com.ralvalor.safeclient.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * 获取字符串资源
     * @param resId  字符串资源Id
     */
    public static String getStringRes(Context context, @StringRes int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * 获取正则表达式匹配的第index次的位置
     */
    public static int getCharacterPosition(String string, String pattern, int index) {
        Matcher slashMatcher = Pattern.compile(pattern).matcher(string);
        int mIdx = 0;
        // index counts from 1: for "a/b/c" with pattern "/" and index 2, the loop stops on the
        // second slash and start() returns 3.
        while (slashMatcher.find()) {
            mIdx++;
            if (mIdx == index) {
                break;
            }
        }
        return slashMatcher.start();
    }
}
