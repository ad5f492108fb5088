/*
 * Request body for revoking a certificate: a sign string and an Info object, which toString writes
 * out as {sign:'…',info:…}.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

/**
 * 吊销证书请求结构
 */
public class RevokedCertRequest extends BaseRequest {
    private String sign;
    private Info info;

    public String getSign() {
        return sign;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        // Calls getInfo().toString() directly, so info must be set before this runs or a
        // NullPointerException is thrown.
        return "{" +
                "sign:'" + sign + '\'' +
                ",info:" + getInfo().toString() +
                '}';
    }
}
