/*
 * Builds a Base64 PKCS#10 certificate request for an SM2 key held on a crypto device, signed by
 * the device and declared as SM3WITHSM2. getP10RequestBC either has generateSM2Keys verify the PIN
 * and create a signing pair, or verifies the PIN itself. It then reads the public point through
 * SM2PubKey2PubKey, DER-encodes the request info and has the device sign it. The 64-byte raw
 * signature is then converted into the DER form BouncyCastle expects. Each device step takes a
 * CryptoInstance from DeviceWrapper and closes it. SM2PubKey2PubKey opens a second instance while
 * the one in getP10RequestBC is still open.
 */
package com.ralvalor.safeclient.certcreation.device;

import android.text.TextUtils;

import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.cryptodev.devapi.SM2Pubkey;
import com.ralvalor.safeclient.certcreation.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * PKCS10请求工具
 */
public class PKCS10ForSM2Utils extends PKCS10Utils {

    /**
     * Created eagerly when the class loads; the field is public and non-final, so other code may
     * replace it or set it to null.
     */
    public static PKCS10ForSM2Utils pkcs10ForSM2Utils = new PKCS10ForSM2Utils();

    /**
     * A new instance is created only if the shared field has been cleared from outside.
     */
    public static PKCS10ForSM2Utils getInstance() {
        if (pkcs10ForSM2Utils == null) {
            pkcs10ForSM2Utils = new PKCS10ForSM2Utils();
        }
        return pkcs10ForSM2Utils;
    }

    /**
     * bouncyCastle库生成SM2证书请求
     * 
     * @param dn
     *            DN
     * @param isApplyCert
     *            是否有申请证书动作
     * @return p10
     */
    @Override
    public String getP10RequestBC(CryptoDevType type, String dn, boolean isApplyCert) {
        // Returns "errorCode" plus the device's error text when key generation fails. Returns an
        // empty string for an empty DN, a failed PIN check, no crypto instance, an unread public
        // key or an encoding exception. Returns null when the device signature fails.
        if (TextUtils.isEmpty(dn)) {
            return "";
        }
        if (isApplyCert) {
            // 申请证书（有申请证书动作时）
            int genSm2KeysPairResult = generateSM2Keys(type);
            // -1 is the default generateSM2Keys returns when it finds no crypto instance. Any -1
            // is let through here, and the flow goes on to getCryptoInstance below, which gives an
            // empty string if the device is still unavailable.
            if (genSm2KeysPairResult != 0 && genSm2KeysPairResult != -1) {
                // 生成密钥对失败
                return "errorCode" + CryptoDevManager.getInstance().getErrorText(genSm2KeysPairResult);
            }
        } else {
            // 申请P10
            int result = DeviceWrapper.verifyPin(type, "");
            // On this path a failed PIN check yields an empty string, not errorCode text as in the
            // key generation path.
            if ( result != 0 ) {
                return "";
            }
        }
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return "";
        }

        // The helper opens and closes its own instance; the one held here stays open and is closed
        // on the null path.
        byte[] pub = SM2PubKey2PubKey(type);
        if (pub == null) {
            cryptoInstance.close();
            return "";
        }

        // 得到ASN1ObjectIdentifier
        ASN1ObjectIdentifier eccOID = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
        // eccOID is the algorithm and sm2OID its parameter in the identifier below; pub becomes
        // the bit string content of the key info.
        ASN1ObjectIdentifier sm2OID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

        // 得到SubjectPublicKeyInfo
        SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(eccOID, sm2OID), pub);

        X500Name x500Name = new X500Name(dn);

        CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, spi, null);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DEROutputStream derOutStream = new DEROutputStream(outStream);
        // An IOException is only printed, and signing goes ahead over whatever bytes were written.
        try {
            derOutStream.writeObject(requestInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] certInfoBytes = outStream.toByteArray();

        /* 给设备发送签名请求 */
        byte[] signData = new byte[64];
        int[] signDataLen = new int[1];
        byte[] priFid = new byte[] { 0x00, 0x2E };
        byte[] pubFid = new byte[] { 0x00, 0x2D };
        int signResult = cryptoInstance.SM2Sign(pubFid, priFid, 0x01, certInfoBytes,
                certInfoBytes.length, signData, signDataLen);
        // Closed before the result is checked, so the instance is released on both the success
        // path and the null return.
        cryptoInstance.close();
        if (signResult != 0) {
            return null;
        }

        // 转成bouncyCastle包能使用的格式: the device's r||s as DER SEQUENCE{INTEGER r, INTEGER s}
        DERBitString dbs;
        try {
            // Signum 1 keeps each half unsigned, so a leading byte of 0x80 or more still encodes
            // as a positive INTEGER. The bit string constructor DER-encodes the sequence, which is
            // where the IOException can arise.
            dbs = new DERBitString(new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 0, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 32, 64))) }));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // 获取证书请求包的所有信息(签名算法SM3WITHSM2)
        AlgorithmIdentifier signIdentifier = new DefaultSignatureAlgorithmIdentifierFinder()
                .find("SM3WITHSM2");
        // The same requestInfo that was encoded and signed is embedded, so the signature covers
        // exactly the info in the request.
        CertificationRequest cr = new CertificationRequest(requestInfo, signIdentifier, dbs);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(cr);

        byte[] buffer;
        try {
            buffer = request.getEncoded();
            return new String(Base64.encode(buffer));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when encoding or Base64 throws.
        return "";
    }

    /**
     * 生成SM2签名密钥对
     * 
     * @param type
     *            设备类型
     * @return 返回生成密钥对结果
     */
    private int generateSM2Keys(CryptoDevType type) {
        // Stays -1 only on the null-instance return just below; the caller lets -1 through instead
        // of reporting it.
        int result = -1; // 默认返回结果
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return result;
        }
        AppConfig module_properties = AppConfig.getInstance();

        int containerId = module_properties.getContainerID();

        // 申请证书自动生成密钥对
        result = DeviceWrapper.verifyPin(type, "");
        if ( result != 0 ) {
            cryptoInstance.close();
            return result;
        }
        // Creates the signing pair in the container ID from AppConfig. A 2030 result leads to one
        // container creation and one more attempt.
        result = cryptoInstance.genSignSM2KeyPair(containerId);

        // 容器不存在时先创建容器再生成
        if (result == 2030) {

            int cret = cryptoInstance.createContainer(module_properties.getRole(),
                    module_properties.getPin(),
                    containerId, "");

            // When container creation fails, the 2030 generation result is returned, not cret, so
            // the error text the caller builds is the one for the generation call.
            if (cret != 0) {
                cryptoInstance.close();
                return result;
            }

            result = cryptoInstance.genSignSM2KeyPair(containerId);

        }
        // Only reached after a verified PIN.
        cryptoInstance.close();
        // Whatever the last generation call returned, zero on success, goes back to
        // getP10RequestBC.
        return result;
    }

    /**
     * Reads the public point from the device and returns it in the 65-byte uncompressed form.
     * Returns null when no instance is available or the read fails.
     */
    private byte[] SM2PubKey2PubKey(CryptoDevType type) {
        SM2Pubkey pubKey = new SM2Pubkey();
        byte[] pubFid = new byte[] { 0x00, 0x2D };
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return null;
        }

        int result = cryptoInstance.readSM2Pubkey(pubFid, pubKey);
        // Closed right after the read, before the result is checked, so both paths release it.
        cryptoInstance.close();
        if (result != 0) {
            return null;
        }

        // 未压缩格式: 0x04 || X || Y
        byte[] pub = new byte[65];

        pub[0] = 0x04;
        System.arraycopy(pubKey.getX(), 0, pub, 1, pubKey.getX().length);
        System.arraycopy(pubKey.getY(), 0, pub, pubKey.getX().length + 1, pubKey.getY().length);
        return pub;
    }

    /**
     * 通过BouncyCastle库验证P10
     * 
     * @param p10
     */
    private void checkP10(CryptoDevType type, String p10) {
        if (p10 == null || p10.equals("")) {
            return;
        }

        try {
            byte[] bs = Base64.decode(p10);

            PKCS10CertificationRequest re = new PKCS10CertificationRequest(bs);
            CertificationRequest request = re.toASN1Structure();

            // 取出certificationRequestInfo这段数据
            CertificationRequestInfo cerReqInfo = request.getCertificationRequestInfo();

            // Tranform CertificationRequestInfo to bytes
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DEROutputStream derOutStream = new DEROutputStream(outStream);
            try {
                derOutStream.writeObject(cerReqInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] certInfoBytes = outStream.toByteArray();
            // 签名后的数据
            byte[] signature = re.getSignature();

            // 验证签名
            SubjectPublicKeyInfo info = re.getSubjectPublicKeyInfo();
            DERBitString keyInfo = info.getPublicKeyData();
            byte[] bytes = keyInfo.getBytes();

            // 将公钥格式发送给设备
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(bytes, 1, x, 0, x.length);
            System.arraycopy(bytes, x.length + 1, y, 0, y.length);
            SM2Pubkey pubkey = new SM2Pubkey();
            pubkey.setX(x);
            pubkey.setY(y);

            // 公钥ID用0
            byte[] pubFid = new byte[] { 0x00, 0x00 };

            // 调用设备验签
            int ret = -1;
            CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
            if (cryptoInstance != null) {
                ret = cryptoInstance.SM2SignVerify(pubFid, 0x01, pubkey, certInfoBytes,
                        certInfoBytes.length, signature);
                cryptoInstance.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
