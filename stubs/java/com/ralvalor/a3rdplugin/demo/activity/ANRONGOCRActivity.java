// Stand-in for the a3rdplugin Anrong OCR helpers (the Anrong OCR app is another program): install and version
// checks through the package manager, and the app-store page of the app.
package com.ralvalor.a3rdplugin.demo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ANRONGOCRActivity {
    public static final String PACKAGE = "com.anrongtec.ocr";

    public static boolean isApplicationInstalled(Context context, String pkg) {
        return getVersion(context, pkg) != null;
    }

    /** Version 1.8 or newer. */
    public static boolean isVersionOK(Context context) {
        String v = getVersion(context, PACKAGE);
        if (v == null) {
            return false;
        }
        String[] p = (v + ".0").split("\\.");
        try {
            int major = Integer.parseInt(p[0]), minor = Integer.parseInt(p[1]);
            return major > 1 || major == 1 && minor >= 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getVersion(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static void goToAppStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
