// Stand-in for the Baidu OCR SDK's error (see OCR).
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    private final int errorCode;

    public OCRError(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
