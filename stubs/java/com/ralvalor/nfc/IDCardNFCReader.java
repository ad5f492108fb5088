// Stand-in for the XDJA NFC ID-card reader (an NFC device and its reading service, which can't be had): the card on
// the reader is the file <external storage>/nfc/idcard.properties (UTF-8: name sex birthDate nation addr idNum
// issueOffice validDate), placed there by whoever tries the flow; no file or no ID number: no card read.
package com.ralvalor.nfc;

import android.os.Environment;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class IDCardNFCReader {
    public static Properties read() {
        File f = new File(Environment.getExternalStorageDirectory(), "nfc/idcard.properties");
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            return p.getProperty("idNum", "").isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }
}
