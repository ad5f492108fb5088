/*
 * JSON body of p10, a sign string and an UpdateCertPwd; Gson nests info by its three fields, not
 * by its toString text.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class UpdateCertPwdReq extends BaseRequest {
    private String p10;
    private String sign;
    private UpdateCertPwd info;

    public String getP10() { return p10; }

    public void setP10(String p10) { this.p10 = p10; }

    public String getSign() { return sign; }

    public void setSign(String sign) { this.sign = sign; }

    public UpdateCertPwd getInfo() { return info; }

    public void setInfo(UpdateCertPwd info) { this.info = info; }

}
