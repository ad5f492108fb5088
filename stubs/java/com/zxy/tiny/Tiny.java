// Small working replacement for Tiny (com.zxy.tiny, image compression library, not served): decodes the picture,
// scales it to at most 1280 px on its long side and writes it as JPEG (quality 75) to the options' outfile. Only the
// members the project calls; the work is done at once, then the callback is told.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zxy.tiny.callback.FileCallback;

import java.io.FileOutputStream;

public class Tiny {
    private static final Tiny INSTANCE = new Tiny();

    public static Tiny getInstance() { return INSTANCE; }

    public static class FileCompressOptions {
        public String outfile;
    }

    public Job source(String file) { return new Job(file); }

    public static class Job {
        private final String file;
        private FileCompressOptions options = new FileCompressOptions();

        Job(String file) { this.file = file; }

        public Job asFile() { return this; }

        public Job withOptions(FileCompressOptions options) {
            this.options = options;
            return this;
        }

        public void compress(FileCallback callback) {
            String out = options.outfile != null ? options.outfile : file;
            Bitmap b = new java.io.File(file).length() > 0 ? BitmapFactory.decodeFile(file) : null;
            if (b == null) {
                callback.callback(false, null);
                return;
            }
            float scale = Math.min(1f, 1280f / Math.max(b.getWidth(), b.getHeight()));
            if (scale < 1f) {
                b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), true);
            }
            try (FileOutputStream os = new FileOutputStream(out)) {
                callback.callback(b.compress(Bitmap.CompressFormat.JPEG, 75, os), out);
            } catch (Exception e) {
                callback.callback(false, null);
            }
        }
    }
}
