/*
 * JSON body holding just the phone number given at construction.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class VerifyPhoneRequest extends BaseRequest {
    private final String phone;

    public VerifyPhoneRequest(String phone) {
        this.phone = phone;
    }

}
