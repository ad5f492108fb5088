/*
 * Error reply with an errCode and a message, both strings and null until set.
 */
package com.ralvalor.safeclient.certcreation.bean.response;

public class BaseErrorResponse {
    private String errCode;
    private String message;

    public String getErrCode() { return errCode; }

    public void setErrCode(String errCode) { this.errCode = errCode; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

}
