// Replacement for the datapersistence library (not served): keeps each key's bytes in a private file.
package com.ralvalor.datapersistence;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class DataPersistence {
    private final File dir;

    private DataPersistence(Context context) {
        dir = new File(context.getFilesDir(), "persist");
        dir.mkdirs();
    }

    public static DataPersistence getInstance(Context context) {
        return new DataPersistence(context.getApplicationContext());
    }

    public void addData(String key, byte[] value) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte[] getData(String key) {
        try {
            return Files.readAllBytes(new File(dir, key).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
