/*
 * Body of a certificate application. It extends BaseRequest, so the instance writes itself as JSON
 * through Gson, with chipInfo and mobileInfo as nested objects and identityNo and p10 as strings.
 * Unset fields stay null, and Gson leaves nulls out by default.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

import com.ralvalor.safeclient.certcreation.bean.ChipInfo;
import com.ralvalor.safeclient.certcreation.bean.MobileInfo;

public class CertApplyRequest extends BaseRequest {
    private ChipInfo chipInfo;
    private MobileInfo mobileInfo;
    private String identityNo;
    private String p10;

    public ChipInfo getChipInfo() { return chipInfo; }

    public void setChipInfo(ChipInfo chipInfo) { this.chipInfo = chipInfo; }

    public MobileInfo getMobileInfo() { return mobileInfo; }

    public void setMobileInfo(MobileInfo mobileInfo) { this.mobileInfo = mobileInfo; }

    public String getIdentityNo() { return identityNo; }

    public void setIdentityNo(String identityNo) { this.identityNo = identityNo; }

    public String getP10() { return p10; }

    public void setP10(String p10) { this.p10 = p10; }

}
