// Stand-in for the cloudwalk (云从) face SDK's Util (vendor SDK, not served): the SDK's image cache folder.
package cn.cloudwalk.libproject.util;

import android.content.Context;

public class Util {
    public static String getDiskCacheDir(Context context) {
        return (context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir()).getPath();
    }
}
