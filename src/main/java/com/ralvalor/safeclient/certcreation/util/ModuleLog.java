/*
 * Logging facade with verbose, debug, info, error and warning methods, with or without a tag;
 * every body is empty, so calls produce no output.
 */
package com.ralvalor.safeclient.certcreation.util;

public class ModuleLog {

    public static void v(String msg) {
    }

    public static void v(String tag, Object msg) {
    }

    public static void d(Object msg) {
    }

    public static void d(String tag, Object msg) {
    }

    public static void i(Object msg) {
    }

    public static void i(String tag, Object msg) {
    }

    public static void e(Object msg) {
    }

    public static void e(String tag, Object msg) {
    }

    public static void w(Object msg) {
    }

    public static void w(String tag, Object msg) {
    }
}
