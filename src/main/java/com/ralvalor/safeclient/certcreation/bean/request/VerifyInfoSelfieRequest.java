/*
 * JSON body for a selfie check: faceImg and caAlg as strings, with an IDCard nested as idCardInfo
 * and a SimpleChipInfo nested as chipInfo. Unset fields stay null and are left out of the JSON.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class VerifyInfoSelfieRequest extends BaseRequest {
    private String faceImg;
    private IDCard idCardInfo;
    private SimpleChipInfo chipInfo;
    private String caAlg;

    public String getFaceImg() { return faceImg; }

    public void setFaceImg(String faceImg) { this.faceImg = faceImg; }

    public IDCard getIdCardInfo() { return idCardInfo; }

    public void setIdCardInfo(IDCard idCardInfo) { this.idCardInfo = idCardInfo; }

    public SimpleChipInfo getChipInfo() { return chipInfo; }

    public void setChipInfo(SimpleChipInfo chipInfo) { this.chipInfo = chipInfo; }

    public String getCaAlg() { return caAlg; }

    public void setCaAlg(String caAlg) { this.caAlg = caAlg; }

}
