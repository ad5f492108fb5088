/*
 * JSON body of a phone number and a code, both fixed at construction and written as phone and
 * code.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class VerifySMSCodeRequest extends BaseRequest {
    private final String phone;
    private final String code;

    public VerifySMSCodeRequest(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }

}
