/*
 * JSON body of a sign string and an UpdateUserInfo, which Gson nests by its fields sn and time,
 * not by its toString text.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class UpdateUserInfoReq extends BaseRequest {
    private String sign;
    private UpdateUserInfo info;

    public String getSign() { return sign; }

    public void setSign(String sign) { this.sign = sign; }

    public UpdateUserInfo getInfo() { return info; }

    public void setInfo(UpdateUserInfo info) { this.info = info; }

}
