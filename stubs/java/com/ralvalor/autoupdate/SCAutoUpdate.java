// Stand-in for the auto-update library (not served): updateStart asks the upgrade server named in
// files/ClientVer.xml (ServerIP, ServerPort) for its newest version over HTTP (GET /version) and, when
// that is newer than the running version, tells the user with a toast.
package com.ralvalor.autoupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SCAutoUpdate {
    public static void updateStart(Context context, boolean manual) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "ClientVer.xml").toPath()), "UTF-8");
                    HttpURLConnection c = (HttpURLConnection) new URL("http://" + tag(conf, "ServerIP") + ":"
                            + tag(conf, "ServerPort") + "/version").openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            reply.write(buf, 0, n);
                        }
                    }
                    final String newest = tag(reply.toString("UTF-8"), "Version");
                    final String running = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                    Log.d("SCAutoUpdate", "newest " + newest + ", running " + running);
                    if (newer(newest, running)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(app, "New version " + newest + " available (running " + running + ")",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("SCAutoUpdate", "update check failed: " + e);
                }
            }
        }).start();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}
