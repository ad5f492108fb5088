/*
 * Stand-in (Robolectric shadow, test scope) for the TF security card behind com.solvabex.SolvaBex's natives
 * (libsafekey + libsolvabex). Only the natives the app calls. The card is the shared software key that JNIAPI's
 * stand-in opens (SoftDevice "xdja_key"), with the same handles; certificates are parsed for real with BouncyCastle.
 */
package com.ralvalor.stub;

import com.ralvalor.SafeKey.JNIAPI;
import com.solvabex.CertDetailInfo;
import com.solvabex.SolvaBex;
import com.solvabex.SolvaBexError;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

@Implements(value = SolvaBex.class, isInAndroidSdk = false)
public class ShadowSolvaBex {
    /** A handle when the card is in (a mount path given), else 0. */
    @Implementation
    protected int OpenSTFCard(String mountPath) {
        int[] h = new int[1];
        return mountPath != null && !mountPath.isEmpty() && JNIAPI.open(h) == 0 ? h[0] : 0;
    }

    @Implementation
    protected void CloseSTFCard(int handle) {
        JNIAPI.close(handle);
    }

    /** pCert is a 2-byte certificate file id on the card, or a DER certificate. */
    @Implementation
    protected int GetCertDetailInfo(int handle, byte[] pCert, CertDetailInfo info) {
        SoftDevice d = JNIAPI.card(handle);
        if (d == null) return SolvaBexError.XKR_NO_HANDLE;
        int fid = pCert != null && pCert.length == 2 ? SoftDevice.fid(pCert) : -1;
        byte[] der = pCert;
        if (fid >= 0) {
            byte[] buf = new byte[4096];
            int[] len = new int[1];
            int ret = d.readCert(fid, buf, len);
            if (ret != 0) return ret;
            der = java.util.Arrays.copyOf(buf, len[0]);
        }
        try {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509", SoftDevice.BC)
                    .generateCertificate(new ByteArrayInputStream(der));
            X500Name s = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
            X500Name i = X500Name.getInstance(c.getIssuerX500Principal().getEncoded());
            info.subjectCn = rdn(s, BCStyle.CN);
            info.subjectOrg = rdn(s, BCStyle.O);
            info.issuerCn = rdn(i, BCStyle.CN);
            info.issuerOrg = rdn(i, BCStyle.O);
            info.sn = c.getSerialNumber().toString(16).toUpperCase();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            info.indate = f.format(c.getNotBefore()) + " - " + f.format(c.getNotAfter());
            if (fid >= 0) {
                info.ctnNo = fid < 0x45 ? 0 : fid < 0x53 ? 4 : 6;
                info.certId = pCert.clone();
            }
            return 0;
        } catch (Exception e) {
            return SolvaBexError.XKR_BAD_CERT;
        }
    }

    private static String rdn(X500Name n, ASN1ObjectIdentifier oid) {
        RDN[] r = n.getRDNs(oid);
        return r.length == 0 ? "" : IETFUtils.valueToString(r[0].getFirst().getValue());
    }
}
