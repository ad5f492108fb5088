/*
 * Singleton crash logger: init records the crash folder and installs the handler as the process
 * default, keeping the previous default to pass the crash on to. init must run first, because
 * uncaughtException uses the folder it sets.
 */
package com.ralvalor.safeclient;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to a file in the crash folder, then hands it on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private File crashDir;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context, String dir) {
        crashDir = new File(dir);
        // Skipping when already installed keeps a second init from saving this handler as its own
        // successor, which would loop forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        crashDir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(crashDir, "crash-" + System.currentTimeMillis() + ".log")))) {
            ex.printStackTrace(out);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
