// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev;

import com.ralvalor.cryptodev.devapi.CryptoInstance;
import com.ralvalor.stub.SoftDevice;

import java.util.ArrayList;
import java.util.List;

public class CryptoDevManager {
    private static final CryptoDevManager INSTANCE = new CryptoDevManager();

    public static CryptoDevManager getInstance() { return INSTANCE; }

    public boolean isScanning() { return false; }

    /** An instance on the device of this type; null when there is none. */
    public CryptoInstance createInstance(String name, CryptoDevType type) {
        return type.device == null ? null : new CryptoInstance(SoftDevice.of(type.device));
    }

    public List<CryptoDevInfo> getCryptoDevInfos() {
        List<CryptoDevInfo> list = new ArrayList<>();
        for (CryptoDevType t : CryptoDevType.values())
            if (t.device != null && SoftDevice.of(t.device).present) list.add(new CryptoDevInfo(t));
        return list;
    }

    public String getErrorText(int code) {
        if (code > 2000 && code < 2010) return "PIN码错误，还可尝试" + (code - 2000) + "次";
        switch (code) {
            case 2020: return "PIN码已锁死";
            case SoftDevice.ERR_NO_KEY: return "打开安全设备失败";
            case SoftDevice.ERR_CONDITION: return "未校验PIN码";
            case SoftDevice.ERR_FILE_NOT_EXIST: return "文件不存在";
            case SoftDevice.ERR_KEY_NOT_EXIST: return "密钥不存在";
            default: return "操作安全设备失败(" + code + ")";
        }
    }
}
