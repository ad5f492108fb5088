// Stand-in for the EMM SDK's SecManager (the EMM service is another program, not to be had):
// connecting answers onConnected at once, and a silent install succeeds (1) only for an
// existing, non-empty APK file.
package com.ralvalor.third.emm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class SecManager {
    private static final SecManager instance = new SecManager();

    public static SecManager getInstance() {
        return instance;
    }

    public void initServer(Context context, final EmmServcieCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConnected();
            }
        });
    }

    public int silentInstall(String apkUri, int flag) {
        File file = new File(Uri.parse(apkUri).getPath());
        return file.isFile() && file.length() > 0 ? 1 : 0;
    }
}
