// Stand-in for the Baidu OCR SDK (vendor SDK and Baidu cloud, not reachable): the access token is a local one, and
// an ID-card "recognition" reads the fields from the image file it is given, taken as UTF-8 properties (name gender
// birthday ethnic address idNumber on the front, issueAuthority expiryDate on the back); a picture without the side's
// idNumber or expiryDate is no ID card, and that or anything else is an error.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.ralvalor.stub.ScanFile;

import java.util.Properties;

public class OCR {
    private static final OCR INSTANCE = new OCR();
    private AccessToken token;

    public static OCR getInstance() { return INSTANCE; }

    public AccessToken getAccessToken() { return token; }

    public String getLicense() { return ""; }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        token = new AccessToken(context.getPackageName());
        listener.onResult(token);
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        Properties p = ScanFile.read(params.getImageFile(), "front".equals(params.getIdCardSide()) ? "idNumber" : "expiryDate");
        if (p == null) {
            listener.onError(new OCRError(216633));
        } else {
            listener.onResult(new IDCardResult(p));
        }
    }
}
