/*
 * Mutable holder for a signing certificate, an encryption certificate and a key pair as raw byte
 * arrays, plus a label and a length. Setters store the given arrays as they are and getters return
 * the same arrays, so callers share them.
 */
package com.ralvalor.safeclient.certcreation.bean;

public class CertSKF {
    private byte[] signCert;
    private byte[] enCodeCert;
    private byte[] keyPair;
    private String projectLabel;
    private int len;

    public byte[] getSignCert() { return signCert; }

    public void setSignCert(byte[] signCert) { this.signCert = signCert; }

    public byte[] getEnCodeCert() { return enCodeCert; }

    public void setEnCodeCert(byte[] enCodeCert) { this.enCodeCert = enCodeCert; }

    public byte[] getKeyPair() { return keyPair; }

    public void setKeyPair(byte[] keyPair) { this.keyPair = keyPair; }

    public String getProjectLabel() { return projectLabel; }

    public void setProjectLabel(String projectLabel) { this.projectLabel = projectLabel; }

    public int getLen() { return len; }

    public void setLen(int len) { this.len = len; }

}
