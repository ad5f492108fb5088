package com.ralvalor.safeclient.certcreation.bean.request;

import com.ralvalor.safeclient.certcreation.bean.ChipInfo;

import ocr.bean.IDCardInfo;

/** Entity authentication: the identity card read, the chip, the face image and the CA algorithm. */
public class CompareCardInfoAndFaceInfoRequest extends BaseRequest {
    private IDCardInfo idCardInfo;
    private ChipInfo chipInfo;
    private String faceImg;
    private String caAlg;

    public void setIdCardInfo(IDCardInfo idCardInfo) { this.idCardInfo = idCardInfo; }
    public void setChipInfo(ChipInfo chipInfo) { this.chipInfo = chipInfo; }
    public void setFaceImg(String faceImg) { this.faceImg = faceImg; }
    public void setCaAlg(String caAlg) { this.caAlg = caAlg; }
}
