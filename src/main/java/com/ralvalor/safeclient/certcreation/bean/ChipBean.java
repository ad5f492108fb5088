/*
 * Serializable, so a whole instance, together with its CertDetailInfo, which is also Serializable,
 * can travel as an extra, as the list adapter does when it opens the details screen. type and name
 * are plain ints, state is a CertState, reason is free text and isVerify is a flag.
 */
package com.ralvalor.safeclient.certcreation.bean;

import java.io.Serializable;

/** A device's certificate state, as shown in the list; also posted on the bus. */
public class ChipBean implements Serializable {
    private int type;
    private CertState state;
    private String reason;
    private int name;

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public CertState getState() { return state; }

    public void setState(CertState state) { this.state = state; }

    public String getReason() { return reason; }

    public void setReason(String reason) { this.reason = reason; }

    public int getName() { return name; }

    public void setName(int name) { this.name = name; }

    /**
     * These two fields are declared after the accessors of the first four but serialize the same
     * way; certDetailInfo stays null until set and isVerify defaults to false.
     */
    private CertDetailInfo certDetailInfo;
    private boolean isVerify;

    public CertDetailInfo getCertDetailInfo() { return certDetailInfo; }

    public void setCertDetailInfo(CertDetailInfo certDetailInfo) { this.certDetailInfo = certDetailInfo; }

    public boolean getIsVerify() { return isVerify; }

    public void setIsVerify(boolean isVerify) { this.isVerify = isVerify; }

}
