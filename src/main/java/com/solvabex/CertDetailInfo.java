/*
 * Plain holder passed to SolvaBex.GetCertDetailInfo. Its strings start empty, ctnNo at zero and
 * certId as a two-byte zero array, and toString prints every field, with certId shown element by
 * element.
 */
package com.solvabex;

import java.util.Arrays;

public class CertDetailInfo {
    
	public String  subjectCn = "";
	public String  issuerCn = "";
	public String  subjectOrg = "";
	public String  issuerOrg = "";
	public String  sn = "";
	public String  indate = "";
	public int     ctnNo = 0;
	public byte[]  certId = new byte[2];

	@Override
	public String toString() {
		return "CertDetailInfo{" +
				"subjectCn='" + subjectCn + '\'' +
				", issuerCn='" + issuerCn + '\'' +
				", subjectOrg='" + subjectOrg + '\'' +
				", issuerOrg='" + issuerOrg + '\'' +
				", sn='" + sn + '\'' +
				", indate='" + indate + '\'' +
				", ctnNo=" + ctnNo +
				", certId=" + Arrays.toString(certId) +
				'}';
	}
}
