/*
 * JSON body with the single field sn; if sn is unset, the body is {}.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class CertStateRequest extends BaseRequest {
    private String sn;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

}
