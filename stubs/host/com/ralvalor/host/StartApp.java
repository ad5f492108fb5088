// Host stand-in: the start command. It runs the app under Robolectric as a phone's launcher would,
// then carries out the user's steps given in -Dsteps ("type ID TEXT; click ID; select ID POSITION; wait MS; shot NAME;
// back; broadcast ACTION"; -Dlog=true prints the app's log), printing the screen's texts and writing PNGs under target/screens.
package com.ralvalor.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        Host host = new Host();
        host.launch();
        show(host, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            String[] w = step.trim().split(" ", 3);
            switch (w[0]) {
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "click": host.click(w[1]); break;
                case "select": ((android.widget.AdapterView<?>) host.view(w[1])).setSelection(Integer.parseInt(w[2])); host.pump(); break;
                case "wait": host.waitFor(Long.parseLong(w[1])); break;
                case "shot": show(host, w[1]); break;
                case "back": host.top().onBackPressed(); host.pump(); break;
                case "broadcast": host.app.sendBroadcast(new Intent(w[1])); host.pump(); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
        }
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
