// Stand-in for the XDJA NFC ID-card reader (an NFC device and its reading service, which can't be had): the card on
// the reader is the file <external storage>/nfc/idcard.properties (UTF-8: name sex birthDate nation addr idNum
// issueOffice validDate), placed there by whoever tries the flow; no file or no ID number: no card read.
package com.ralvalor.nfc;

import android.os.Environment;

import com.ralvalor.stub.ScanFile;

import java.io.File;
import java.util.Properties;

public class IDCardNFCReader {
    public static Properties read() {
        return ScanFile.read(new File(Environment.getExternalStorageDirectory(), "nfc/idcard.properties"), "idNum");
    }
}
