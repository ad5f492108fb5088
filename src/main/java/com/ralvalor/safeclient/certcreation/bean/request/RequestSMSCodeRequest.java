/*
 * JSON body carrying only the phone number, which is fixed at construction: {"phone":...}.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class RequestSMSCodeRequest extends BaseRequest {
    private final String phone;

    public RequestSMSCodeRequest(String phone) {
        this.phone = phone;
    }

}
