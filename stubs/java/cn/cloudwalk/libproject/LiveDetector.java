// Stand-in for the cloudwalk (云从) face-liveness SDK (vendor SDK, not served; liveness needs its engine): the
// "best face" of a capture is read from the photo file it is given; a file that is not a JPEG/PNG picture has no face.
package cn.cloudwalk.libproject;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

public class LiveDetector {
    /** Base64 of the face picture in the file, or null when the file holds no picture. */
    public static String bestFace(File photo) {
        try {
            byte[] b = Files.readAllBytes(photo.toPath());
            boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
            boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            return jpeg || png ? Base64.encodeToString(b, Base64.NO_WRAP) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
