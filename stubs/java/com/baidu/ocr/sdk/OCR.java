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

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        try (Reader r = new InputStreamReader(Files.newInputStream(params.getImageFile().toPath()), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            if (p.getProperty("front".equals(params.getIdCardSide()) ? "idNumber" : "expiryDate", "").isEmpty()) {
                throw new IllegalArgumentException();
            }
            listener.onResult(new IDCardResult(p));
        } catch (Exception e) {
            listener.onError(new OCRError(216633));
        }
    }
}
