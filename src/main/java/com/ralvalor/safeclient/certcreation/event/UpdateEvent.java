/*
 * Mutable event that holds an update type code and a reason text, both set through setters; unset,
 * they read 0 and null.
 */
package com.ralvalor.safeclient.certcreation.event;

public class UpdateEvent {
    private int updateType;
    private String reasonStr;

    public int getUpdateType() { return updateType; }

    public void setUpdateType(int updateType) { this.updateType = updateType; }

    public String getReasonStr() { return reasonStr; }

    public void setReasonStr(String reasonStr) { this.reasonStr = reasonStr; }

}
