// Stand-in for the Baidu face/OCR SDK's FileUtil (vendor SDK, not served): the file the SDK camera saves into.
package com.baidu.aip.fp.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
