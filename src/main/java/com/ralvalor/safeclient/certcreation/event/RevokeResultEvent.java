/*
 * Immutable bus event that carries a chip and a text; OttoUtil.postRevokeResult passes its scene
 * argument in as the reason.
 */
package com.ralvalor.safeclient.certcreation.event;

import com.ralvalor.safeclient.certcreation.bean.ChipBean;

public class RevokeResultEvent {
    private final ChipBean chipBean;
    private final String reason;

    public RevokeResultEvent(ChipBean chipBean, String reason) {
        this.chipBean = chipBean;
        this.reason = reason;
    }

    public ChipBean getChipBean() { return chipBean; }

    public String getReason() { return reason; }

}
