// Stand-in for the Baidu OCR SDK's ID-card request (see OCR).
package com.baidu.ocr.sdk.model;

import java.io.File;

public class IDCardParams {
    private File imageFile;
    private String idCardSide;

    public void setImageFile(File imageFile) { this.imageFile = imageFile; }
    public File getImageFile() { return imageFile; }
    public void setIdCardSide(String side) { idCardSide = side; }
    public String getIdCardSide() { return idCardSide; }
    public void setDetectDirection(boolean detect) { }
}
