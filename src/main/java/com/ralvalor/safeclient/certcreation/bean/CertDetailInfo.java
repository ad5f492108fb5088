package com.ralvalor.safeclient.certcreation.bean;

import java.io.Serializable;

/** A device certificate's details; the "Cn"/"Org" fields hold full DNs. */
public class CertDetailInfo implements Serializable {
    public String issuerOrg, issuerCn, subjectOrg, subjectCn, alg, indate, notBefore, notAfter, sn;
    public int ver;
    public byte[] certId = new byte[2];
    public int[] certLen;
}
