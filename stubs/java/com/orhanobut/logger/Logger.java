// Stand-in for the orhanobut Logger 1.x library (not served by a registry): a formatted android.util.Log
// under one tag, silent at LogLevel.NONE.
package com.orhanobut.logger;

public final class Logger {
    private static String tag = "PRETTYLOGGER";
    private static Settings settings = new Settings();

    public static Settings init(String tag) {
        Logger.tag = tag;
        settings = new Settings();
        return settings;
    }

    public static void d(String message, Object... args) {
        if (settings.logLevel != LogLevel.NONE) {
            android.util.Log.d(tag, args.length == 0 ? message : String.format(message, args));
        }
    }
}
