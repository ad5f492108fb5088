// Helper of the stand-ins for scanners, cameras and card readers (no outside counterpart): what they "read" is a
// file the tryer gives, UTF-8 properties.
package com.ralvalor.stub;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class ScanFile {
    /** The file's properties; null without the file, or when key is given and the file has no value for it. */
    public static Properties read(File f, String key) {
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            return key != null && p.getProperty(key, "").isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }
}
