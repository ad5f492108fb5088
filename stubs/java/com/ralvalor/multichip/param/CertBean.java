// Stand-in for com.ralvalor.multichip.param.CertBean (crypto device SDK, not served): what importCert writes to a container.
package com.ralvalor.multichip.param;

public class CertBean {
    public final int role, containerNo;
    public final String pin;
    public final byte[] signCert, encCert, keyPair;

    private CertBean(int role, String pin, int containerNo, byte[] signCert, byte[] encCert, byte[] keyPair) {
        this.role = role;
        this.pin = pin;
        this.containerNo = containerNo;
        this.signCert = signCert;
        this.encCert = encCert;
        this.keyPair = keyPair;
    }

    public static CertBean createSingleRSACert(int role, String pin, int containerNo, byte[] cert) {
        return new CertBean(role, pin, containerNo, cert, null, null);
    }

    public static CertBean createSingleSM2Cert(int role, String pin, int containerNo, byte[] cert) {
        return new CertBean(role, pin, containerNo, cert, null, null);
    }

    public static CertBean createDoubleSM2CertSkf(int role, String pin, int containerNo, byte[] signCert, byte[] encCert, byte[] keyPair) {
        return new CertBean(role, pin, containerNo, signCert, encCert, keyPair);
    }

    @Override
    public String toString() {
        return "CertBean{container=" + containerNo + ", double=" + (encCert != null) + "}";
    }
}
