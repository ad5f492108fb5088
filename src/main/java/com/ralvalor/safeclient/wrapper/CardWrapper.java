/*
 * Defines three fixed card containers, each built from a one-byte array and two certificates made
 * of three two-byte arrays, and tells which container a given certificate belongs to. Membership
 * is decided field by field through equals, not by object identity, so a separately built Cert
 * with matching bytes still counts.
 */
package com.ralvalor.safeclient.wrapper;

import com.ralvalor.safeclient.card.Cert;
import com.ralvalor.safeclient.card.Container;
import com.ralvalor.safeclient.utils.ByteUtil;

/**
 * 客户端硬件相关辅助类
 */
public class CardWrapper {
    /**容器0*/
    public static final Container CONTAINER0 =
            new Container(
                    new byte[]{0x28},
                    new Cert(
                            new byte[] {0, 0x29},
                            new byte[] {0, 0x2a},
                            new byte[] {0, 0x2b}),
                    new Cert(
                            new byte[] {0, 0x2c},
                            new byte[] {0, 0x2d},
                            new byte[] {0, 0x2e})
            );

    /**容器4*/
    public static final Container CONTAINER4 =
            new Container(
                    new byte[]{0x44},
                    new Cert(
                            new byte[] {0, 0x45},
                            new byte[] {0, 0x46},
                            new byte[] {0, 0x47}),
                    new Cert(
                            new byte[] {0, 0x48},
                            new byte[] {0, 0x49},
                            new byte[] {0, 0x4a})
            );

    /**容器6*/
    public static final Container CONTAINER6 =
            new Container(
                    new byte[]{0x52},
                    new Cert(
                            new byte[] {0, 0x53},
                            new byte[] {0, 0x54},
                            new byte[] {0, 0x55}),
                    new Cert(
                            new byte[] {0, 0x56},
                            new byte[] {0, 0x57},
                            new byte[] {0, 0x58})
            );

    /**
     * True when the certificate matches either of CONTAINER0's two certificates; isContainer4 and
     * isContainer6 do the same for their containers, so a certificate matching none of them gives
     * false from all three.
     */
    public static boolean isContainer0(Cert cert) {
        return equals(cert, CONTAINER0.getSignCert()) || equals(cert, CONTAINER0.getExchangeCert());
    }

    public static boolean isContainer4(Cert cert) {
        return equals(cert, CONTAINER4.getSignCert()) || equals(cert, CONTAINER4.getExchangeCert());
    }

    public static boolean isContainer6(Cert cert) {
        return equals(cert, CONTAINER6.getSignCert()) || equals(cert, CONTAINER6.getExchangeCert());
    }

    public static boolean equals(Cert cert1, Cert cert2) {
        // Fields are compared in the order certificate id, public key, private key, and the method
        // returns false at the first difference; all three must match for true.
        if (!ByteUtil.equals(cert1.getCertId(), cert2.getCertId()) ) {
            return false;
        }
        if (!ByteUtil.equals(cert1.getPubKey(), cert2.getPubKey()) ) {
            return false;
        }
        if (!ByteUtil.equals(cert1.getPriKey(), cert2.getPriKey()) ) {
            return false;
        }

        return true;
    }
}
