/*
 * Wraps the crypto device library for a certificate-enrollment client. It reads phone identifiers,
 * verifies PINs, writes or imports certificates plus a label file, reads certificates back and
 * parses them, signs data, and checks a device certificate against a root certificate shipped in
 * the app assets. Most device operations go through getCryptoInstance, which waits for any device
 * scan to finish, then creates and opens a fresh instance that the caller closes when done. The
 * PIN, role, container number, algorithm and certificate count come from the shared AppConfig
 * singleton. Certificate strings are split by splitCertStr into a CertSKF, and its part count
 * decides which files or import form are used.
 */
package com.ralvalor.safeclient.certcreation.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.multichip.param.CertBean;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.bean.CertDetailInfo;
import com.ralvalor.safeclient.certcreation.bean.CertSKF;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * A singleton with no instance state of its own, so each call reaches the device or the phone
 * services again.
 */
public class DeviceWrapper {

    /**
     * Created when the class loads, so getInstance normally returns this object without building a
     * new one.
     */
    private static DeviceWrapper DEVICE_WRAPPER = new DeviceWrapper();

    public static DeviceWrapper getInstance() {
        if (DEVICE_WRAPPER == null){
            DEVICE_WRAPPER = new DeviceWrapper();
        }
        return DEVICE_WRAPPER;
    }

    private DeviceWrapper() {
    }

    /**
     * Opens an instance for the given type, reads the card ID and closes the instance again.
     * Returns null when no instance could be created or opened.
     */
    public String getCardID(CryptoDevType cryptoDevType){
        CryptoInstance cryptoInstance = getCryptoInstance(cryptoDevType);
        if (cryptoInstance == null){
            return null;
        }
        String cardId = cryptoInstance.getCardId();
        cryptoInstance.close();
        return cardId;
    }

    /**
     * Tries getImei by reflection first. Only when that yields null or empty does it fall back to
     * getDeviceId, and only if READ_PHONE_STATE is granted, so the result can be empty without
     * that permission.
     */
    public String getIMEI(){
        Context context = AppConfig.getInstance().getContext();
        String imei = getImeiByReflect(context);
        if (TextUtils.isEmpty(imei)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }
        }
        return imei;
    }

    /**
     * Looks up getImei declared on the runtime TelephonyManager class and invokes it. A missing
     * method or a failure to access or invoke it becomes the empty string, which getIMEI reads as
     * a cue to try the next way.
     */
    private String getImeiByReflect(Context context) {
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class clazz = telephonyManager.getClass();
        try {
            Method getImei = clazz.getDeclaredMethod("getImei");
            imei    = (String)getImei.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            imei = "";
        } catch (InvocationTargetException e) {
            imei = "";
        } catch (IllegalAccessException e) {
            imei = "";
        }
        return imei;
    }

    /**
     * Returns null when READ_PHONE_STATE is not granted, otherwise the subscriber ID as
     * TelephonyManager reports it.
     */
    public String getIMSI(){
        Context context = AppConfig.getInstance().getContext();
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return mTelephonyMgr.getSubscriberId();
    }

    /**
     * Polls the manager's scanning flag every 100 ms and returns once it reads false. An interrupt
     * is printed and the loop goes on, so a caller blocks for as long as the scan lasts.
     */
    private static void waitForScan(){
        boolean isScanningDevice = CryptoDevManager.getInstance().isScanning();
        while (isScanningDevice){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isScanningDevice = CryptoDevManager.getInstance().isScanning();
        }
    }

    /**
     * Waits for scanning to end, then creates an instance for the type under a fixed name and
     * opens it. A null create or a nonzero open result gives null. A non-null return is an open
     * instance that the caller must close.
     */
    protected static CryptoInstance getCryptoInstance(CryptoDevType cryptoDevType){
        waitForScan();
        CryptoInstance cryptoDev = CryptoDevManager.getInstance().createInstance("ChipManager-key", cryptoDevType);
        if (cryptoDev == null){
            return null;
        }
        int result = cryptoDev.open();
        if (result != 0){
            return null;
        }
        return cryptoDev;
    }

    //获取设备列表，无设备时返回null
    private List<CryptoDevInfo> getDeviceList(){
        waitForScan();
        List<CryptoDevInfo> devList = CryptoDevManager.getInstance().getCryptoDevInfos();
        if (devList.size() <= 0) {
            return null;
        }
        return devList;
    }

    /**
     * Maps each device type's integer code to the info of a device of that type. When two devices
     * share a type, the later one in the list replaces the earlier, and types other than these
     * four are left out. Returns null rather than an empty map when no device is found.
     */
    public Map<Integer, CryptoDevInfo> getDevInfo() {
        waitForScan();
        Map<Integer, CryptoDevInfo> map = new HashMap<>();
        List<CryptoDevInfo> devList = getDeviceList();
        // getDeviceList already returns null for an empty list, so this test covers both cases.
        if ((devList == null) || devList.size() <= 0) {
            return null;
        }
        ModuleLog.e("获取设备列表devList.size() " + devList.size());
        for (CryptoDevInfo devInfo : devList) {
            switch (devInfo.getType()) {
                case DEV_TYPE_SdCard:
                    map.put(CryptoDevType.DEV_TYPE_SdCard.getType(), devInfo);
                    break;
                case DEV_TYPE_Chip:
                    map.put(CryptoDevType.DEV_TYPE_Chip.getType(), devInfo);
                    break;
                case DEV_TYPE_SimKey:
                    map.put(CryptoDevType.DEV_TYPE_SimKey.getType(), devInfo);
                    break;
                case DEV_TYPE_VHSM:
                    map.put(CryptoDevType.DEV_TYPE_VHSM.getType(), devInfo);
                    break;
            }
        }
        return map;
    }

    /**
     * Static and self-contained: it opens its own instance, verifies and closes it. This lets
     * other methods call it while they hold an open instance of their own. An empty pinInput
     * selects the configured PIN. Returns -1 when no instance opens, otherwise the device's verify
     * result.
     */
    public static int verifyPin(CryptoDevType devType, String pinInput) {
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null) {
            return -1;
        }
        AppConfig module = AppConfig.getInstance();
        String pin;
        if (pinInput.isEmpty()) {
            pin = module.getPin();
        } else {
            pin = pinInput;
        }
        int ret = cryptoInstance.verifyPIN(pin, module.getRole());
        cryptoInstance.close();
        return ret;
    }

    /**
     * Turns a device return code into the manager's error text.
     */
    private String errorMsg(int ret){
        return CryptoDevManager.getInstance().getErrorText(ret);
    }

    /**
     * 清空芯片数据
     */
    public int clearContainer(CryptoDevType devType){
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null){
            return -1;
        }
        // This is the same file ID that writeProjectLabel and createFile use for the label, so a
        // clear also removes the label.
        byte[] labelFid = new byte[]{(byte)0x00, (byte)0x9F};
        int ret = -1;
        AppConfig module = AppConfig.getInstance();
        // Each later step runs only if the step before it returned 0, and the first nonzero code
        // is the one returned. The PIN is verified on this instance with the configured PIN and
        // role.
        ret = cryptoInstance.verifyPIN(module.getPin(), module.getRole());
        if (ret == 0) {//校验pin成功后清空容器并删除标签文件
            ret = cryptoInstance.clearContainer(module.getRole(), module.getPin(), module.getContainerID());
            if (ret == 0) {
                // Verifies the PIN again through a separate instance before the label delete. Its
                // result is not checked.
                verifyPin(devType, "");
                ret = cryptoInstance.deleteFile(labelFid);
            }
        }
        cryptoInstance.close();
        return ret;
    }

    /**
     * 写入二证书到芯片
     */
    public int writeCert(CryptoDevType devType, String cert) {
        // The signing cert goes to 0x2C first (a 2-part input's one cert is written there). The
        // encode cert goes to 0x29 only when the input had 3 parts; then the label is written. Any
        // failure returns -1, and writes that already succeeded stay on the device.
        CertSKF certSKF = splitCertStr(devType, cert);
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null){
            return -1;
        }
        byte[] encodeCertFid = new byte[]{(byte)0x00, (byte)0x29};
        byte[] signCertFid = new byte[]{(byte)0x00, (byte)0x2C};
        // Worked cases: "A#L" has 2 parts, so decode(A) sits in the encode field and is written to
        // 0x2C. "S#E#L" writes S to 0x2C and E to 0x29. A 4-part input writes only S, because the
        // second write needs exactly 3 parts.
        byte[] signCert = certSKF.getLen() == 2 ? certSKF.getEnCodeCert() : certSKF.getSignCert();
        int signCertRet = cryptoInstance.writeCert(signCertFid, signCert, signCert.length);
        ModuleLog.e("写签名证书 = " + signCertRet);
        if (signCertRet != 0) {
            cryptoInstance.close();
            return -1;
        }
        if(certSKF.getLen()==3){
             int exchangeCertRet = cryptoInstance.writeCert(encodeCertFid, certSKF.getEnCodeCert(), certSKF.getEnCodeCert().length);
            ModuleLog.e("写交换证书 = " + exchangeCertRet);
            if (exchangeCertRet != 0) {
                cryptoInstance.close();
                return -1;
            }
        }
        // Closed before the label step because writeProjectLabel opens its own instances.
        cryptoInstance.close();
        int writeProjectLabelRet = writeProjectLabel(devType, certSKF.getProjectLabel());
        ModuleLog.e("写项目标签 = " + writeProjectLabelRet);
        if (writeProjectLabelRet != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * 写入证书到芯片
     */
    public int importCert(CryptoDevType devType, String cert) {
        // Parsing happens before any device access.
        CertSKF certSKF = splitCertStr(devType, cert);
        ModuleLog.e("certSKF= " + certSKF.getLen());
        AppConfig module = AppConfig.getInstance();
        String pin = module.getPin();
        int role = module.getRole();
        int containerNo = module.getContainerID();
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null){
            return -1;
        }
        CertBean bean = null;
        // A CA algorithm of "1.0" selects the RSA path and any other value the SM2 path, the same
        // test signData uses. A count of 1 imports one certificate from the encode field. An SM2
        // count of 2 also passes the sign certificate and key pair, which splitCertStr fills only
        // for 4-part input.
        if (module.getCaAlg().equals("1.0")) {
            switch (AppConfig.getInstance().getCertNum()) {
                case 1:
                    bean = CertBean.createSingleRSACert(role, pin, containerNo, certSKF.getEnCodeCert());//证书形式，加密证书或者签名直接创建
                    break;
            }

        } else { //sm2
            switch (AppConfig.getInstance().getCertNum()) {
                case 1:
                    ModuleLog.e("单证写卡");
                    bean = CertBean.createSingleSM2Cert(role, pin, containerNo, certSKF.getEnCodeCert());//证书形式，加密证书或者签名直接创建
                    break;
                case 2:
                    bean = CertBean.createDoubleSM2CertSkf(role, pin, containerNo, certSKF.getSignCert(), certSKF.getEnCodeCert(),certSKF.getKeyPair());
                    break;
            }
        }
        ModuleLog.e("import cert = " + bean.toString());
        int importCertRet = cryptoInstance.importCert(bean);
        cryptoInstance.close();
        ModuleLog.e("import cert = " + importCertRet);
        // The device's import code is returned unchanged, unlike writeCert, which turns every
        // failure into -1.
        if (importCertRet != 0) {
            return importCertRet;
        }
        // The label is written only after a successful import, through fresh instances.
        int writeProjectLabelRet = writeProjectLabel(devType, certSKF.getProjectLabel());
        ModuleLog.e("writeProjectLabelRet = " + writeProjectLabelRet);
        if (writeProjectLabelRet != 0) {
            return writeProjectLabelRet;
        }
        return 0;
    }

    /**
     * Parses the certificate held in the input's encode field without touching the device. That is
     * the first part of a 2-part string and the second part of a 3- or 4-part string. Returns its
     * serial number in lowercase hex, so serial 255 gives "ff", or an empty string when parsing
     * fails. The file ID is only copied into the result.
     */
    public String getSn(CryptoDevType devType, String cert) {
        CertSKF certSKF = splitCertStr(devType, cert);
        byte[] fid = new byte[]{(byte)0x00, (byte)0x2C};
        int[] len = new int[]{certSKF.getEnCodeCert().length};
        CertDetailInfo info = readBytesToCert(fid, certSKF.getEnCodeCert(), len);
        if (info == null) {
            return "";
        }
        return info.sn;
    }

    /**
     * Strips CR, LF and the PEM armor lines, then splits on '#'. Two parts mean cert#label, three
     * mean sign#encode#label and four mean sign#encode#keypair#label. Each non-empty part is
     * Base64-decoded except the last, which is kept as label text. Any other part count returns a
     * CertSKF on which this method sets nothing.
     */
    private CertSKF splitCertStr(CryptoDevType devType, String cert) {
        if (cert.equals("") || cert.length() <= 0) {
            return null;
        }
        cert = cert.replaceAll("\r", "");
        cert = cert.replaceAll("\n", "");
        cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "");
        cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        // String.split drops trailing empty strings. "S#E#" therefore gives two parts and is read
        // as cert#label with label "E".
        String[] certs = cert.split("#");
        CertSKF certSKF = new CertSKF();
        switch (certs.length){
            case 2:
                if (!TextUtils.isEmpty(certs[0])) {
                    certSKF.setEnCodeCert(Base64.decode(certs[0].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[1])) {
                    certSKF.setProjectLabel(certs[1]);
                }
                certSKF.setLen(2);
            break;
            case 3:
                if (!TextUtils.isEmpty(certs[0])) {
                    certSKF.setSignCert(Base64.decode(certs[0].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[1])) {
                    certSKF.setEnCodeCert(Base64.decode(certs[1].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[2])) {
                    certSKF.setProjectLabel(certs[2]);
                }
                certSKF.setLen(3);
                break;
            case 4:
                if (!TextUtils.isEmpty(certs[0])) {
                    certSKF.setSignCert(Base64.decode(certs[0].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[1])) {
                    certSKF.setEnCodeCert(Base64.decode(certs[1].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[2])) {
                    certSKF.setKeyPair(Base64.decode(certs[2].getBytes()));
                }
                if (!TextUtils.isEmpty(certs[3])) {
                    certSKF.setProjectLabel(certs[3]);
                }
                certSKF.setLen(4);
                break;
        }

        return certSKF;
    }

    /**
     * write label
     *
     * @param labStr
     */
    private int writeProjectLabel(CryptoDevType devType, String labStr) {
        // Opens an instance, then verifies the PIN through verifyPin and, only on success, creates
        // the label file through createFile. Both use instances of their own. The label bytes, in
        // the platform default charset, are written at offset 0 with a length argument of 64.
        // Returns the write result, or -1 when the write is skipped.
        byte[] labelFid = new byte[]{(byte)0x00, (byte)0x9F};
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null) {
            return -1;
        }
        int createRet = -1;
        int verifyRet = verifyPin(devType, "");
        if (verifyRet == 0){
            createRet = createFile(devType);
        }
        byte[] labStrBytes = labStr.getBytes();
        int ret = -1;
        // Treating -23 like 0 lets a label be rewritten on a device that already has the file.
        if (createRet == 0 || createRet == -23) {//文件已存在
            ret = cryptoInstance.writeFile(labelFid, 0, 64, labStrBytes);
            ModuleLog.e("写标签结果：= " + ret);
        }
        cryptoInstance.close();
        return ret;
    }

    /**
     * Describes the label file by ID, access values, size and type, then creates it on a fresh
     * instance. Returns the device's code, or -1 when no instance opens.
     */
    private int createFile(CryptoDevType devType) {
        byte[] labelFid = new byte[]{(byte)0x00, (byte)0x9F};

        XDJA_FILE file = new XDJA_FILE();
        file.read_Acl = -15;
        file.write_Acl = -15;
        file.room = 512;
        file.type = 0x01;
        file.id = labelFid;
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null) {
            return -1;
        }
        int ret = cryptoInstance.createFile(file);
        cryptoInstance.close();
        return ret;
    }

    /**
     * Container 0 reads file 0x2C and falls back to 0x29. Any other number reads file 0x48.
     */
    public CertDetailInfo readCertFromContainer(CryptoDevType type, int containerNo) {
        if (containerNo == 0) {
            return readCertFromContainer0(type);
        } else {
            return readCertFromContainer4(type);
        }
    }

    /**
     * 4容器读取证书
     */
    private CertDetailInfo readCertFromContainer4(CryptoDevType devType) {
        byte[] fid = new byte[]{(byte)0x00, (byte)0x48};
        // The buffer holds up to 2048 bytes, and readCert reports the certificate's length in
        // certLen[0].
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];
        byte[] bytes = readCertBytes(devType, fid, certBuf, certLen);
        if (bytes == null) {
            return null;
        }
        return readBytesToCert(fid, certBuf, certLen);
    }

    /**
     * 0容器读取二证书
     */
    private CertDetailInfo readCertFromContainer0(CryptoDevType devType) {
        byte[] fid = new byte[]{(byte)0x00, (byte)0x2C};
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];
        byte[] bytes = readCertBytes(devType, fid, certBuf, certLen);
        if (bytes == null) {
            // fid is replaced as well, so the certId in the result names the file that was
            // actually read.
            fid = new byte[]{(byte)0x00, (byte)0x29};
            bytes = readCertBytes(devType, fid, certBuf, certLen);
        }
        if (bytes == null) {
            return null;
        }
        return readBytesToCert(fid, certBuf, certLen);
    }

    /**
     * On success it returns certBuf itself, filled by the device, with the length in certLen[0].
     * It returns null when no instance opens or the read fails.
     */
    public byte[] readCertBytes(CryptoDevType devType, byte[] fid, byte[] certBuf, int[] certLen) {
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null){
            return null;
        }
        int ret = cryptoInstance.readCert(fid, certBuf, certLen);
        cryptoInstance.close();
        if(ret!=0) {
            return null;
        }
        return certBuf;
    }

    /**
     * Parses the buffer as X.509 with BouncyCastle, registering the provider first if none is
     * present. issuerOrg and issuerCn both receive full distinguished names, through two different
     * getters, and the same holds for the subject pair. indate joins two day-precision dates with
     * " / ". certLen keeps the caller's array. A parse failure prints the error and returns null.
     */
    private CertDetailInfo readBytesToCert(byte[] fid, byte[] certBuf, int[] certLen) {
        // Only the array lengths are checked, not their contents.
        if (fid.length == 0 || certBuf.length == 0 || certLen.length == 0) {
            return null;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatterValid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);
            //使用bc库，注册成功后才可以使用
            if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bin);
            CertDetailInfo certDetailInfo = new CertDetailInfo();
            certDetailInfo.issuerOrg = cert.getIssuerX500Principal().getName();
            certDetailInfo.issuerCn = cert.getIssuerDN().getName();
            certDetailInfo.subjectOrg = cert.getSubjectX500Principal().getName();
            certDetailInfo.subjectCn = cert.getSubjectDN().getName();
            certDetailInfo.alg = cert.getSigAlgName();
            certDetailInfo.ver = cert.getVersion();
            System.arraycopy(fid, 0, certDetailInfo.certId, 0, 2);
            certDetailInfo.indate = formatter.format(cert.getNotBefore()) + " / " + formatter.format(cert.getNotAfter());
            certDetailInfo.notBefore = formatterValid.format(cert.getNotBefore());
            certDetailInfo.notAfter = formatterValid.format(cert.getNotAfter());
            certDetailInfo.sn = cert.getSerialNumber().toString(16);
            certDetailInfo.certLen = certLen;
            bin.close();
            return certDetailInfo;
        } catch (
                CertificateException e) {
            e.printStackTrace();
        } catch (
                IOException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 签名
     *
     * @param devType
     * @param str 待签名数据
     * @return
     */
    /** The container-numbered form; the key used is that of container 0. */
    public String signData(CryptoDevType devType, int containerNum, String str) {
        return signData(devType, str);
    }

    /**
     * Returns null for empty input. The PIN is checked through verifyPin, and on failure the
     * result is "errorCode" plus the error text, so callers must tell it apart from Base64 output.
     * The "1.0" algorithm signs with RSA 1024 into 256 bytes, otherwise SM2 signs into 64 bytes,
     * using key files 0x2D and 0x2E. A nonzero sign result returns null.
     */
    public String signData(CryptoDevType devType, String str) {
        //获取传递进来的参数
        if (str.equals("")) {
            return null;
        }
        byte[] pubFid = new byte[]{(byte)0, (byte)0x2D};
        byte[] priFid = new byte[]{(byte)0, (byte)0x2E};
        byte[] signData;
        int[] signDataLen = new int[1];
        byte[] certInfoBytes = str.getBytes();
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null) {
            ModuleLog.e("待签名信息 cryptoInstance = null");
            return null;
        }
        AppConfig module = AppConfig.getInstance();
        int ret = verifyPin(devType, "");
        if (ret != 0){
            cryptoInstance.close();
            return "errorCode" + CryptoDevManager.getInstance().getErrorText(ret);
        }
        if (module.getCaAlg().equals("1.0")) {
            signData = new byte[256];
             ret = cryptoInstance.RSASign(1024,priFid,1,certInfoBytes,certInfoBytes.length,signData,signDataLen);
        } else {
             signData = new byte[64];
             ret = cryptoInstance.SM2Sign(pubFid,priFid,1,certInfoBytes,certInfoBytes.length,signData,signDataLen);
        }
        cryptoInstance.close();
        // Only the signDataLen[0] bytes the device reported are kept. For example, a 64-byte SM2
        // signature encodes to an 88-character Base64 string.
        byte[] data = new byte[signDataLen[0]];
        System.arraycopy(signData, 0, data, 0, data.length);
        if (ret != 0){
            return null;
        }
        return new String(Base64.encode(data));
    }
    /**
     * 根证书验证设备证书签名
     */
    public boolean verifyCertByRoot(CryptoDevType devType, int containerNo) {
        // Replaces any registered BC provider with a fresh one and hands that same object to the
        // certificate factory. The device certificate comes from readCertFromType and the root
        // from the asset "root.cer". The result is true only when the issuer matches the root
        // subject and the signature verifies with the root's public key.
        boolean isSuccess = false;
        BouncyCastleProvider bc = new BouncyCastleProvider();
        Security.removeProvider("BC");
        Security.addProvider(bc);
        //创建没有验证的证书对象，使用bc库必须使用该方法创建证书
        InputStream is = null;
        is = readCertFromType(devType, containerNo);
        X509Certificate cert = getX509Certificate(is, bc);
        //获取根证书
        is = readRootCertFromAssets("root.cer");
        if (is == null){
            return false;
        }
        X509Certificate root = getX509Certificate(is, bc);
        if (cert == null || root == null) {
            return false;
        }
        Principal principalIssuer = cert.getIssuerDN(); //获取证书颁发者
        Principal principalSubject = root.getSubjectDN(); //获取证书使用者  根证书的颁发者  二级证书的颁证中心
        // 判断证书颁发者是否为根证书
        if (!principalIssuer.equals(principalSubject)) {
            return false;
        }
        try {
            //用根证书的公钥校验证书签名
            cert.verify(root.getPublicKey());
            isSuccess = true;
        } catch (CertificateException e) {
            isSuccess = false;
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Reads one certificate using the given provider object and closes the stream on success. A
     * null stream or a parse failure gives null.
     */
    private X509Certificate getX509Certificate(InputStream is, BouncyCastleProvider bc) {
        if (is == null) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", bc);
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(is);
            is.close();
            return certificate;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根证书路径
     *
     * @param fileName
     * @return
     */
    private InputStream readRootCertFromAssets(String fileName) {
        // Opens the named file from the app's assets. The stream is closed later by
        // getX509Certificate when parsing succeeds.
        Context context = AppConfig.getInstance().getContext();
        InputStream is;
        AssetManager am = context.getAssets();
        try {
            is = am.open(fileName);
            return is;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 按容器号从设备读取证书
     */
    private InputStream readCertFromType(CryptoDevType devType, int containerNo) {
        // Container 4 reads file 0x48 and every other number reads 0x2C, with no fallback to 0x29
        // as in readCertFromContainer0.
        byte[] fid = new byte[]{(byte)0x00, (byte)0x2C};
        if (containerNo == 4) {
            fid = new byte[]{(byte)0x00, (byte)0x48};
        }
        int ret;
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];
        CryptoInstance cryptoInstance = getCryptoInstance(devType);
        if (cryptoInstance == null){
            return null;
        }
        // The verify result is not checked, so the read runs whether or not the PIN matched.
        cryptoInstance.verifyPIN(AppConfig.getInstance().getPin(), AppConfig.getInstance().getRole());
        ret = cryptoInstance.readCert(fid, certBuf, certLen);
        cryptoInstance.close();
        if (ret == 0) {
            // The stream covers the whole 2048-byte buffer, not just certLen[0] bytes.
            return new ByteArrayInputStream(certBuf);
        }
        return null;
    }
}
