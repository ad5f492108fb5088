/*
 * JSON body pairing a sign string with an UpdateInfo; Gson writes info as a nested object built
 * from its fields, not from its toString text.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class CertInfoUpdateRequest extends BaseRequest {
    private String sign;
    private UpdateInfo info;

    public String getSign() { return sign; }

    public void setSign(String sign) { this.sign = sign; }

    public UpdateInfo getInfo() { return info; }

    public void setInfo(UpdateInfo info) { this.info = info; }

}
