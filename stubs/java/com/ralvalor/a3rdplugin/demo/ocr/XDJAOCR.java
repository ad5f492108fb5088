// Stand-in for the a3rdplugin XDJA OCR app helper (the XDJA OCR app is another program): whether the app is
// installed (package manager), its installer (not shipped here: nothing to copy or install), and the validity
// date format the app uses.
package com.ralvalor.a3rdplugin.demo.ocr;

import android.app.Activity;
import android.content.Context;

public class XDJAOCR {
    public static final String PACKAGE = "com.xdja.ocr";

    public static boolean isInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void copyXDJAOCRAPK(Context context) {
    }

    public static void install(Activity activity, boolean delete) {
    }

    /** "20090904-20190904" → "2009.09.04-2019.09.04"; other text as it is. */
    public static String formatValidDate(String value) {
        return value == null ? null : value.replaceAll("(\\d{4})(\\d{2})(\\d{2})", "$1.$2.$3");
    }
}
