/*
 * Reply holding one string, cert, which is null until set.
 */
package com.ralvalor.safeclient.certcreation.bean.response;

public class CertApplyResponse {
    private String cert;

    public String getCert() { return cert; }

    public void setCert(String cert) { this.cert = cert; }

}
