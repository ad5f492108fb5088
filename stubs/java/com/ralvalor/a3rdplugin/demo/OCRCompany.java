// Stand-in for the a3rdplugin OCR bridge (the XDJA and Anrong ID-card OCR apps, other programs that can't be had):
// a scan of one side is read from the file the OCR app would have produced, <external storage>/a3rdplugin/
// <vendor>_<side>.properties (UTF-8: xm xb csrq mz csdz sfzh for the front, department validDate or qfjg yxqx for
// the back), and its result event is posted on the app's bus as the plugin does. No file: the scan was cancelled.
package com.ralvalor.a3rdplugin.demo;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ralvalor.BusProvider;
import com.ralvalor.a3rdplugin.demo.event.IDCardHeadResult;
import com.ralvalor.a3rdplugin.demo.event.IDCardTailResult;
import com.ralvalor.a3rdplugin.demo.event.XDJAIDTailResult;
import com.ralvalor.stub.ScanFile;

import java.io.File;
import java.util.Properties;

public class OCRCompany {
    /** XDJA OCR app: side 0 front, 1 back. */
    public static void XDJA(Activity activity, int side) {
        Properties p = read("xdja", side);
        if (p != null) {
            post(side == 0 ? head(p) : new XDJAIDTailResult(p.getProperty("qfjg"), p.getProperty("yxqx")));
        }
    }

    /** Anrong OCR app: side 1 front, 2 back. */
    public static void ANRONG(Context context, int side) {
        Properties p = read("anrong", side);
        if (p != null) {
            post(side == 1 ? head(p) : new IDCardTailResult(p.getProperty("department"), p.getProperty("validDate")));
        }
    }

    private static IDCardHeadResult head(Properties p) {
        return new IDCardHeadResult(p.getProperty("xm"), p.getProperty("xb"), p.getProperty("csrq"), p.getProperty("mz"),
                p.getProperty("csdz"), p.getProperty("sfzh"));
    }

    private static Properties read(String vendor, int side) {
        return ScanFile.read(new File(Environment.getExternalStorageDirectory(), "a3rdplugin/" + vendor + "_" + side + ".properties"), null);
    }

    private static void post(final Object event) {
        new Handler(Looper.getMainLooper()).post(() -> BusProvider.post(event));
    }
}
