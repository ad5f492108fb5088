/*
 * Base reply of result and message strings. Its Serializable marker is inherited by subclasses
 * such as CompareResult and CertApplyRAStatusResponse.
 */
package com.ralvalor.safeclient.certcreation.bean.response;

import java.io.Serializable;

public class CommonResponse implements Serializable {
    private String result;
    private String message;

    public String getResult() { return result; }

    public void setResult(String result) { this.result = result; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

}
