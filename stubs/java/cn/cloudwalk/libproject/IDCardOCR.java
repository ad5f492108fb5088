// Stand-in for the cloudwalk (云从) ID-card OCR SDK (vendor SDK, not served; it scans with its own camera): a side's
// scan is the file <external storage>/cloudwalk/idcard_<front|back>.properties (UTF-8: name sex birthDate nation addr
// idNum on the front, issueOffice validDate on the back), placed there by whoever tries the flow; no file, or no
// idNum on the front or validDate on the back: no card's side read.
package cn.cloudwalk.libproject;

import android.os.Environment;

import com.ralvalor.stub.ScanFile;

import java.io.File;
import java.util.Properties;

public class IDCardOCR {
    public static Properties scan(boolean front) {
        return ScanFile.read(new File(Environment.getExternalStorageDirectory(),
                "cloudwalk/idcard_" + (front ? "front" : "back") + ".properties"), front ? "idNum" : "validDate");
    }
}
