/*
 * Compare reply that adds errCode, a success flag and identity to the inherited result and
 * message. success defaults to false, so a reply without the flag reads as failure.
 */
package com.ralvalor.safeclient.certcreation.bean.response;

public class CompareResult extends CommonResponse {
    private String errCode;
    private boolean success;
    private String identity;

    public String getErrCode() { return errCode; }

    public void setErrCode(String errCode) { this.errCode = errCode; }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getIdentity() { return identity; }

    public void setIdentity(String identity) { this.identity = identity; }

}
