package com.ralvalor.safeclient.certcreation.util;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

public class Base64Util {
    /** The file's bytes in Base64 (no line breaks); "" when it can't be read. */
    public static String fromFile(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
