/*
 * Builds a Base64 PKCS#10 certificate request for an RSA key held on a crypto device, using
 * BouncyCastle for the ASN.1 structures and the device for the private-key signature.
 * getP10RequestBC can first have generateRSAKeys create a 1024-bit signing pair. It then verifies
 * the PIN, reads the public modulus and exponent, DER-encodes the request info, has the device
 * sign those bytes and wraps the result with a SHA1WITHRSA identifier. Each method takes its own
 * CryptoInstance from DeviceWrapper and closes it before returning, so key generation has released
 * the device before the request is built.
 */
package com.ralvalor.safeclient.certcreation.device;

import android.text.TextUtils;

import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.cryptodev.devapi.RSAPubkey;
import com.ralvalor.cryptodev.devapi.SM2Pubkey;
import com.ralvalor.safeclient.certcreation.AppConfig;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.DEROutputStream;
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
public class PKCS10ForRSAUtils extends PKCS10Utils {

    /**
     * Created eagerly when the class loads; the field is public and non-final, so other code may
     * replace it or set it to null.
     */
    public static PKCS10ForRSAUtils pkcs10ForRSAUtils = new PKCS10ForRSAUtils();

    /**
     * A new instance is created only if the shared field has been cleared from outside, since the
     * initializer already set it.
     */
    public static PKCS10ForRSAUtils getInstance() {
        if (pkcs10ForRSAUtils == null) {
            pkcs10ForRSAUtils = new PKCS10ForRSAUtils();
        }
        return pkcs10ForRSAUtils;
    }

    /**
     * bouncyCastle库生成RSA证书请求
     * 
     * @param dn
     *            DN
     * @param isApplyCert
     *            是否有申请证书动作
     * @return p10
     */
    @Override
    public String getP10RequestBC(CryptoDevType type, String dn, boolean isApplyCert) {
        // Returns an empty string for an empty DN, failed key generation, no crypto instance or an
        // exception while encoding. Returns "errorCode" plus the device's error text when PIN
        // verification or the public key read fails, and null when the device signature fails.
        if (TextUtils.isEmpty(dn)) {
            return "";
        }

        // Only with isApplyCert is a new key pair generated; otherwise the device's pair signs.
        boolean rsaKeys = !isApplyCert || generateRSAKeys(type);
        if (!rsaKeys) {
            return "";
        }

        // Taken after generateRSAKeys has closed its own instance; every later return path closes
        // this one.
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return "";
        }

        // 将设备进行verifyPIN
        int result = DeviceWrapper.verifyPin(type, "");
        // The nonzero code is turned into text by CryptoDevManager and prefixed with errorCode,
        // the same form used when the public key read fails.
        if (result != 0) {
            cryptoInstance.close();
            return "errorCode" + CryptoDevManager.getInstance().getErrorText(result);
        }

        // pubFid is used only to read the public key and priFid only to sign.
        byte[] pubFid = new byte[] { 0x00, 0x2D };
        byte[] priFid = new byte[] { 0x00, 0x2E };

        // 设备得到公钥
        RSAPubkey pubkey = new RSAPubkey();
        result = cryptoInstance.readRSAPubKey(pubFid, pubkey);
        if (result != 0) {
            cryptoInstance.close();
            return "errorCode" + CryptoDevManager.getInstance().getErrorText(result);
        }

        try {
            // Keeps the first 128 bytes of the modulus, the size of a 1024-bit key (1024 / 8 =
            // 128). A getM() array shorter than that makes arraycopy throw, and the catch below
            // returns an empty string.
            byte[] pub = new byte[128];
            System.arraycopy(pubkey.getM(), 0, pub, 0, pub.length);

            // 得到ASN1ObjectIdentifier,这里统一定义为1.2.840.113549.1.1.1
            ASN1ObjectIdentifier rsaOID = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
            // Signum 1 reads the bytes as unsigned, so a modulus whose first byte is 0x80 or
            // higher stays positive instead of turning negative in two's complement.
            SubjectPublicKeyInfo spi = new SubjectPublicKeyInfo(new AlgorithmIdentifier(rsaOID, DERNull.INSTANCE),
                    new RSAPublicKey(new BigInteger(1, pub), new BigInteger(1, pubkey.getE())));

            X500Name x500Name = new X500Name(dn);
            // The DER bytes of this object are what the device signs, and the same object goes
            // into the final request, so the signature covers exactly the info that is sent.
            CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, spi, null);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DEROutputStream derOutStream = new DEROutputStream(outStream);
            // An IOException is only printed; certInfoBytes then holds whatever was written, and
            // signing goes ahead with it.
            try {
                derOutStream.writeObject(requestInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] certInfoBytes = outStream.toByteArray();

            // Sized for one 1024-bit RSA signature, 128 bytes; the whole buffer becomes the
            // signature and signDataLen is not read.
            byte[] signData = new byte[128];
            int[] signDataLen = new int[1];
            int signResult = cryptoInstance.RSASign(1024, priFid, 0x01, certInfoBytes,
                    certInfoBytes.length, signData, signDataLen);
            // A signing failure returns null, not an empty string or errorCode text, so callers
            // must test for null separately.
            if (signResult != 0) {
                cryptoInstance.close();
                return null;
            }

            // 转成bouncyCastle包能使用的格式
            DERBitString dbs = new DERBitString(signData);
            // 获取证书请求包的所有信息(签名算法SHA1WITHRSA)
            String signAlg = "SHA1WITHRSA";
            // BouncyCastle's finder turns the name into the identifier placed in the request; the
            // name is not passed to the device.
            AlgorithmIdentifier signIdentifier = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(signAlg);
            CertificationRequest cr = new CertificationRequest(requestInfo, signIdentifier, dbs);
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(cr);

            byte[] buffer = request.getEncoded();
            String p10 = new String(Base64.encode(buffer));
            cryptoInstance.close();
            return p10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception in the try block, which leaves the instance still open.
        cryptoInstance.close();
        return "";
    }

    /**
     * 生成RSA签名密钥对
     */
    private boolean generateRSAKeys(CryptoDevType type) {
        CryptoInstance cryptoInstance = DeviceWrapper.getCryptoInstance(type);
        if (cryptoInstance == null) {
            return false;
        }
        AppConfig module_properties = AppConfig.getInstance();
        String pin = module_properties.getPin();
        int role = module_properties.getRole();
        int containerId = module_properties.getContainerID();

        // Uses the PIN and role from AppConfig directly, not DeviceWrapper.verifyPin as
        // getP10RequestBC does.
        int result = cryptoInstance.verifyPIN(pin, role);
        if (result == 0) {

            // Error 2030 leads to one container creation and one retry; any other failure code, or
            // a failed retry, ends in false below.
            result = cryptoInstance.genSignRSAKeyPair(containerId, 1024);
            // 容器不存在时先创建容器再生成
            if (result == 2030) {

                result = cryptoInstance.createContainer(role, pin, containerId, "");
                if (result == 0) {

                    result = cryptoInstance.genSignRSAKeyPair(containerId, 1024);
                }
            }

            // The instance is closed on every return, whether key generation succeeds or not.
            if (result != 0) {
                cryptoInstance.close();
                return false;
            }
            cryptoInstance.close();
            return true;
        }
        cryptoInstance.close();
        return false;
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
