// Host stand-in: the start command. It runs the app under Robolectric as a phone's launcher would,
// then carries out the user's steps given in -Dsteps ("type ID TEXT; click ID; wait MS; shot NAME;
// tap ID (the view or its clickable parent); typefrom ID FILE (FILE's last word); imsi IMSI (the SIM's);
// back; broadcast ACTION [KEY=INT]; pick ID POS; sim STATE; open CLASS; edit FILE OLD NEW; restart; photo FILE (what the
// camera app takes); put FILE PATH (copies FILE to PATH under external storage); install PACKAGE VERSION (another app
// on the phone); call URI METHOD KEY=VALUE..."; -Dlog=true prints the app's log; -Dapp=tun starts the companion build), printing the screen's texts and writing PNGs under target/screens.
package com.ralvalor.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppBuild.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        Host host = new Host();
        System.out.println("app: " + host.app.getPackageName());
        host.launch();
        show(host, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            String[] w = step.trim().split(" ", 3);
            switch (w[0]) {
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "click": host.click(w[1]); break;
                case "tap": tap(host, host.touch(w[1])); break;
                case "typefrom": host.type(w[1], lastWord(w[2])); break;
                case "imsi": shadowOf(host.app.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId(w[1]); break;
                case "wait": host.waitFor(Long.parseLong(w[1])); break;
                case "shot": show(host, w[1]); break;
                case "pick": host.pick(w[1], Integer.parseInt(w[2])); break;
                case "restart": host = host.restart(); show(host, "restart"); break;
                case "back": host.top().onBackPressed(); host.pump(); break;
                case "broadcast": broadcast(host, w); break;
                case "edit": edit(host, w[1], w[2].split(" ", 2)); break;
                case "open": host.start(new Intent().setClassName(host.app, w[1])); break;
                case "install": host.install(w[1], w[2]); break;
                case "sim": host.sim(Integer.parseInt(w[1])); break;
                case "photo": host.photo = new File(w[1]); break;
                case "put": java.nio.file.Files.copy(new File(w[1]).toPath(), mkdirs(new File(android.os.Environment.getExternalStorageDirectory(), w[2])).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); break;
                case "call": System.out.println("  " + host.call(w[1], w.length > 2 ? w[2] : "")); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
        }
    }

    /** A finger on the view: the touch goes to it or to its nearest clickable parent (a list item). */
    private static void tap(Host host, android.view.View v) {
        while (!v.isClickable() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
        host.pump();
    }

    /** The last word of a file, e.g. the code a server printed last on its console (the SMS the user reads). */
    private static String lastWord(String file) throws Exception {
        String[] words = new String(java.nio.file.Files.readAllBytes(new File(file).toPath()), "UTF-8").trim().split("\\s+");
        return words[words.length - 1];
    }

    private static File mkdirs(File f) {
        f.getParentFile().mkdirs();
        return f;
    }

    /** Replaces a text in one of the app's private files, as an admin editing it on the device would. */
    private static void edit(Host host, String name, String[] oldNew) throws Exception {
        java.nio.file.Path file = new File(host.app.getFilesDir(), name).toPath();
        String text = new String(java.nio.file.Files.readAllBytes(file), "UTF-8");
        java.nio.file.Files.write(file, text.replace(oldNew[0], oldNew[1]).getBytes("UTF-8"));
    }

    private static void broadcast(Host host, String[] w) {
        Intent intent = new Intent(w[1]);
        if (w.length > 2) {
            String[] kv = w[2].split("=", 2);
            intent.putExtra(kv[0], Integer.parseInt(kv[1]));
        }
        host.app.sendBroadcast(intent);
        host.pump();
    }

    private static void show(Host host, String name) throws Exception {
        if (host.top() == null) {
            System.out.println("=== " + name + ": no activity left (the app has exited)");
            return;
        }
        System.out.println("=== " + name + ": " + host.top().getClass().getName());
        for (String line : host.texts()) {
            System.out.println("  " + line);
        }
        System.out.println("  png: " + host.screenshot(new File("target/screens/" + name + ".png")));
    }
}
