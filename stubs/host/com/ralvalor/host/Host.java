// Host stand-in: plays the part of Android's launcher and activity/service manager under Robolectric.
// It starts the app from its launcher entry, launches the activities and services the app starts (and hands a
// screen's result back to the screen that asked), answers the system's VPN consent as a user tapping OK, and shows
// what is on screen. No app logic.
package com.ralvalor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();

    /** The app's next start: its process ends (screens closed) and starts again over the same private files
     * and key devices: a new process, whose statics start anew as the tests' ShadowProviders reset them. */
    public Host restart() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isDestroyed()) {
                (paused.remove(c) ? c : c.pause()).stop().destroy();
            }
        }
        com.ralvalor.sslvpn.ShadowSSLVPN.reset();
        com.ralvalor.stub.ShadowKeyWrapper.restart();
        try {
            Application next = app.getClass().newInstance();
            ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                    ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
            RuntimeEnvironment.application = next;
            next.onCreate();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Host host = new Host();
        host.toasts = toasts;
        host.servicesSeen = servicesSeen;
        host.launch();
        return host;
    }

    /** The phone's SIM changes state (TelephonyManager.SIM_STATE_*) and the system says so. */
    public void sim(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(state);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        pump();
    }

    /** Another app is installed on the phone (by package name and version name), e.g. an OCR app the app calls. */
    public void install(String packageName, String versionName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void pick(String idName, int position) {
        ((AdapterView<?>) touch(idName)).setSelection(position);
        pump();
    }
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int toasts = 0;
    private int servicesSeen = 0;
    private final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<>();
    private final Map<Intent, Activity> callers = new HashMap<>();

    {
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo(); // the phone's front camera
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
    }

    /** The system's media store, as far as a file handed to another app needs it: a scanned file keeps its file URI. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, arg == null ? null : android.net.Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Class<?> target(ComponentName component) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
        return Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) target(intent.getComponent());
            int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            for (int i = activities.size() - 1; (intent.getFlags() & clearTop) == clearTop && i >= 0; i--) {
                if (activities.get(i).get().getClass() == cls) {
                    // the screens above it close and it takes the intent (clear top, single top)
                    for (ActivityController<? extends Activity> above : activities.subList(i + 1, activities.size())) {
                        above.get().finish();
                    }
                    activities.get(i).newIntent(intent);
                    pump();
                    return;
                }
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            if (below != null && paused.add(below)) {
                below.pause(); // the new screen comes on top
            }
            activities.add(c);
            c.setup();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        pump();
    }

    /** Runs the main looper and hands on what the app started or stopped, until nothing is left. */
    @SuppressWarnings("unchecked")
    public void pump() {
        boolean more = true;
        while (more) {
            more = false;
            shadowOf(Looper.getMainLooper()).idle();
            // newest first: a started-for-result screen belongs to the activity that started it, the top one
            List<ActivityController<? extends Activity>> newestFirst = new ArrayList<>(activities);
            java.util.Collections.reverse(newestFirst);
            for (ActivityController<? extends Activity> c : newestFirst) {
                Activity a = c.get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    (paused.remove(c) ? c : c.pause()).stop().destroy();
                    activities.remove(c);
                    Activity caller = callers.remove(a.getIntent());
                    if (caller != null && !caller.isDestroyed()) {
                        // a screen of the app started for a result: its result goes back to the screen that asked
                        shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                    ActivityController<? extends Activity> now = activities.isEmpty() ? null : activities.get(activities.size() - 1);
                    if (now != null && !now.get().isFinishing() && paused.remove(now)) {
                        now.resume(); // back on top
                    }
                    more = true;
                } else if (!a.isDestroyed()) {
                    ShadowActivity sa = shadowOf(a);
                    ShadowActivity.IntentForResult forResult = sa.getNextStartedActivityForResult();
                    if (forResult != null && forResult.requestCode >= 0 && ours(forResult.intent)) {
                        callers.put(forResult.intent, top()); // the screen the user is on asked
                    }
                    if (forResult != null && forResult.requestCode >= 0 && !ours(forResult.intent)
                            && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                        // a system screen such as the VPN consent: the user taps OK
                        takePhoto(forResult.intent);
                        shadowOf(top()).receiveResult(forResult.intent, Activity.RESULT_OK, null); // the screen the user is on asked
                        more = true;
                    }
                    ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
                    if (asked != null && answered.add(asked)) {
                        // the system's permission dialog: the user taps Allow
                        int[] granted = new int[asked.requestedPermissions.length];
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                        org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
                        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                        more = true;
                    }
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (ours(next)) {
                    start(next);
                }
                more = true;
            }
            // kept in the started list, so that stopService answers true for a running service as Android does
            List<Intent> started = shadowOf(app).getAllStartedServices();
            Intent service = servicesSeen < started.size() ? started.get(servicesSeen++) : null;
            more |= service != null;
            if (service != null && ours(service)) {
                try {
                    String name = service.getComponent().getClassName();
                    ServiceController<? extends Service> sc = services.get(name);
                    if (sc == null) {
                        sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create();
                        services.put(name, sc);
                    }
                    sc.withIntent(service).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                more = true;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
                if (sc != null) {
                    sc.destroy();
                }
                more = true;
            }
        }
    }

    /** The camera app: an ACTION_IMAGE_CAPTURE writes this picture to its EXTRA_OUTPUT (null: the picture is not saved). */
    public File photo;
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private void takePhoto(Intent intent) {
        android.net.Uri out = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        if (photo != null && out != null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            try {
                java.nio.file.Files.copy(photo.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean ours(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    /** Lets ms milliseconds pass: the app's own threads run, their work is handed on to the main thread, its clock moves. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            // the app's own clock moves too, so delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /**
     * Calls a content provider as another app would: "METHOD KEY=VALUE ..." with VALUE text, i:INT or x:HEX (bytes).
     * Returns the answer, byte arrays in hex.
     */
    public String call(String uri, String args) {
        String[] a = args.trim().split(" +");
        android.os.Bundle in = new android.os.Bundle();
        for (int i = 1; i < a.length; i++) {
            String k = a[i].substring(0, a[i].indexOf('=')), v = a[i].substring(k.length() + 1);
            if (v.startsWith("i:")) in.putInt(k, Integer.parseInt(v.substring(2)));
            else if (v.startsWith("x:")) in.putByteArray(k, org.bouncycastle.util.encoders.Hex.decode(v.substring(2)));
            else in.putString(k, v);
        }
        android.os.Bundle out = app.getContentResolver().call(android.net.Uri.parse(uri), a[0], null, in);
        pump();
        if (out == null) return a[0] + " -> null";
        StringBuilder sb = new StringBuilder(a[0] + " ->");
        for (String k : new java.util.TreeSet<>(out.keySet())) {
            Object v = out.get(k);
            sb.append(' ').append(k).append('=')
                    .append(v instanceof byte[] ? org.bouncycastle.util.encoders.Hex.toHexString((byte[]) v) : v);
        }
        return sb.toString();
    }

    public View view(String idName) {
        // the resources' package, which the companion build keeps under its own application id
        String pkg = app.getResources().getResourcePackageName(app.getApplicationInfo().labelRes);
        int id = app.getResources().getIdentifier(idName, "id", pkg);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null) {
            v = top().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getName());
        }
        return v;
    }

    /** The view under a user's finger: it must show (itself and its parents visible) and be enabled. */
    public View touch(String idName) {
        View v = view(idName);
        if (!v.isShown()) {
            throw new IllegalStateException("view " + idName + " is not shown on " + top().getClass().getName());
        }
        if (!v.isEnabled()) {
            throw new IllegalStateException("view " + idName + " is not enabled on " + top().getClass().getName());
        }
        return v;
    }

    public void type(String idName, String text) {
        ((TextView) touch(idName)).setText(text);
    }

    public void click(String idName) {
        touch(idName).performClick();
        pump();
    }

    /** The texts a user sees: the top screen's, then a showing dialog's, then new toasts. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity a = top();
        if (a != null) {
            collect(a.getWindow().getDecorView(), out);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.add("[dialog]");
            collect(d.getWindow().getDecorView(), out);
        }
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            out.add("[toast] " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        return out;
    }

    private void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "";
            String text = t.getText().length() > 0 ? t.getText().toString()
                    : (t.getHint() != null ? "(" + t.getHint() + ")" : "");
            if (!text.isEmpty()) {
                out.add((name.isEmpty() ? "" : name + ": ") + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public File screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
