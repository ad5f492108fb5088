/*
 * Request body for reporting a failed write: a sign string and a WriteFailInfo, which toString
 * renders as {sign:'…',info:…}.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class WriteFailRequest extends BaseRequest {

    private String sign;

    private WriteFailInfo info;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public WriteFailInfo getInfo() {
        return info;
    }

    public void setInfo(WriteFailInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // String concatenation turns an unset info into the text null, so this does not throw when
        // info is missing.
        return "{" +
                "sign:'" + sign + '\'' +
                ",info:" + info +
                '}';
    }
}
