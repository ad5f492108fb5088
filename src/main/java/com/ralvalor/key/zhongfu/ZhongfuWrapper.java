/*
 * Wraps a shared SmartCTCAPI object for devices addressed by MAC string, keeping device,
 * application and container handles in a ZhongfuDevState so that repeated opens reuse cached
 * handles. openContainer checks its cache, then calls connect and openApp before
 * SKF_OpenContainer; openApp likewise calls connect first. Each step records its new handle in the
 * state object on success. The remaining methods take an already-opened handle and pass it to one
 * API call, logging non-zero codes; zero means success throughout. disconnect closes a cached
 * device and then reinitialises the state object.
 */
package com.ralvalor.key.zhongfu;

import com.ralvalor.safeclient.utils.Log;
import com.zf.msmart.SmartCTCAPI;

public class ZhongfuWrapper {

	private static final String TAG = "ZhongfuWrapper";

	/**
	 * Static, so every caller shares one API object; the singleton also shares one state object.
	 */
	private static SmartCTCAPI smartapi = new SmartCTCAPI();
	private static ZhongfuWrapper instance = null;

	public static ZhongfuWrapper getInstance() {
		if(instance == null) {
			instance = new ZhongfuWrapper();
		}		
		
		return instance;
	}
	
	/**
	 * Its lookups return 0 when an entry exists and then fill the one-element array passed in; the
	 * methods below rely on that convention.
	 */
	ZhongfuDevState zhongfuDevState = new ZhongfuDevState();

	private ZhongfuWrapper() {}
	
	/**
	 * SKF_DisConnectDev is issued only when the state holds a handle for devMac; otherwise the
	 * lookup's non-zero code is returned. Success calls init on the state and returns 0.
	 */
	public long disconnect(String devMac) {
		Log.d(TAG, "Disconnect device");
		long[] devHandle = new long[1];
		long ret = zhongfuDevState.getDev(devMac, devHandle);
		if (0 == ret) {
			ret = smartapi.SKF_DisConnectDev(devHandle[0]);
			if(ret ==0){
				Log.d(TAG, "Disconnect device success.");
				zhongfuDevState.init();
				return 0;
			}else{
				Log.e(TAG, "Disconnect error. Ret "+ret);
			}
		}
		Log.d(TAG, "Device "+devMac+" not opened.");
		return ret;
	}

	/**
	 * On a cache hit devHandle is already filled by getDev and 0 is returned without contacting
	 * the device. On a miss the MAC bytes go to SKF_ConnectDev, and the handle is stored only if
	 * that returns 0.
	 */
	public long connect(String devMac, long[] devHandle) {		
		long ret = zhongfuDevState.getDev(devMac, devHandle);
		if (0 == ret) {
			Log.d(TAG, "Device " + devMac + " already opened.");
			return 0;
		}
		ret = smartapi.SKF_ConnectDev(devMac.getBytes(), devHandle);
		if (ret == 0) {
			zhongfuDevState.updateDev(devMac, devHandle);
		} else {
			Log.e(TAG, "Connect device " + devMac + " failed. ret " + ret);
		}
		return ret;
	}

	/**
	 * 获取应用句柄
	 * @param devMac		设备mac地址
	 * @param appName		应用名称
	 * @param appHandle		返回值应用句柄
	 * @return
	 */
	public long openApp(String devMac, String appName, long[] appHandle) {
		long[] devHandle = new long[1];
		long ret = zhongfuDevState.getApp(devMac, appName, appHandle);
		if (0 == ret) {
			Log.d(TAG, "App " + appName + " already opened.");
			return 0;
		}
		ret = connect(devMac, devHandle);
		if (ret != 0) {
			Log.e(TAG, "Open device " + devMac + "failed.");
			return ret;
		}
		// Reads the device handle from the state again before opening the application, so the
		// handle passed to SKF_OpenApplication is the cached one.
		zhongfuDevState.getDev(devMac, devHandle);
		ret = smartapi.SKF_OpenApplication(devHandle[0], appName.getBytes(),
				appHandle);
		if (ret == 0) {
			Log.d(TAG, "Open application success.");
			zhongfuDevState.updateApp(devMac, appName, appHandle);
		}
		return ret;
	}

	public long openContainer(String devMac, String appName,
			String containerName, long[] conHandle) {
		long[] devHandle = new long[1];
		long ret = 0;
		long[] appHandle = new long[1];
		ret = zhongfuDevState.getContainer(devMac, appName, containerName,
				conHandle);
		if (ret == 0) {
			Log.d(TAG, "Container " + containerName + " already opened.");
			return ret;
		}
		ret = connect(devMac, devHandle);
		if (ret != 0) {
			Log.e(TAG, "Open device " + devMac + "failed.");
			return ret;
		}
		ret = openApp(devMac, appName, appHandle);
		if (ret != 0) {
			Log.e(TAG, "Open container " + containerName + "failed.");
			return ret;
		}
		ret = smartapi.SKF_OpenContainer(appHandle[0],
				containerName.getBytes(), conHandle);
		if (ret == 0) {
			Log.d(TAG, "Open container " + containerName + " success.");
			zhongfuDevState.updateContainer(devMac, appName, containerName,
					conHandle);
		}
		return ret;
	}
	
	/**
	 * Sends the PIN bytes in the default charset with the constant 1 as the PIN type argument. On
	 * failure, pulRetryCount[0] holds the remaining retry count that gets logged.
	 */
	public long verifyPIN(long appHandle, String pin) {
		long[] pulRetryCount = new long[2];
		long ret = smartapi.SKF_VerifyPIN(appHandle, 1,
				pin.getBytes(), pulRetryCount);
		if (0 != ret) {
			Log.e(TAG, "Pin error. Have " + pulRetryCount[0] + " times retry");
		}
		return ret;
	}
	
	/**
	 * @param conHandle
	 * @param bSignFlag		true:签名证书，false:加密证书
	 * @return
	 */
	public long readCert(long conHandle, boolean bSignFlag, byte[] cert, long[] certLen) {
		long ret = smartapi.SKF_ExportCertificate(conHandle, bSignFlag, cert, certLen);
		if (0 != ret) {
			Log.e(TAG, "Read cert error. ret " + ret);
		}else{
			return 0;
		}
		return ret;
	}
	
	/**
	 * Builds the ID from the device info's SerialNumber bytes using the default charset; returns
	 * null instead of a code when SKF_GetDevInfo fails.
	 */
	public String getCardId(long devHandle) {
		SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();
		long ret = smartapi.SKF_GetDevInfo(devHandle, devInfo);
		if(ret!=0){
			Log.e(TAG, "Get dev info failed. ");
			return null;
		}
		return new String(devInfo.SerialNumber);
	}
	
	public long rsaSign(long containerHandle, byte[] inputData,
			long inputLen, byte[] outputData, long[] outputLen){
		long ret = smartapi.SKF_RSASignData(containerHandle, inputData, inputLen, outputData, outputLen);
		if(0 != ret) {
	        Log.e(TAG, "RSA sign data error. ret " + ret);
	    }else{
	    	return 0;
		}
		return ret;
	}

	/**
	 * Signs through SKF_ECCSignData into a signature blob and returns the API code; outputData
	 * needs room for at least 64 bytes.
	 */
	public long sm2Sign(long containerHandle, byte[] inputData, long inputLen,
			byte[] outputData, long[] outputLen) {
		SmartCTCAPI.ECCSIGNATUREBLOB sign = new SmartCTCAPI.ECCSIGNATUREBLOB();
		long ret = smartapi.SKF_ECCSignData(containerHandle, inputData, inputLen, sign);
		if(0 != ret) {
	        Log.e(TAG, "SM2 sign data error. ret " + ret);
	    }
		// 签名结果统一输出为 r + s，各32字节
		System.arraycopy(sign.r, 0, outputData, 0, 32);
		System.arraycopy(sign.s, 0, outputData, 32, 32);
		outputLen[0] = 64;
	    return ret;
	}

    /**
     * bSignFlag selects the certificate slot as in readCert; the API code is returned after
     * logging either outcome.
     */
    public long importCert(long conHandle, boolean bSignFlag, byte[] certBuf, long certLen) {
        long ret = smartapi.SKF_ImportCertificate(conHandle, bSignFlag, certBuf, certLen);
        if(0 != ret) {
            Log.e(TAG, "Import cert faild. ret " + ret);
        }else{
            Log.d(TAG, "Import cert success.");
        }
        return ret;
    }

}
