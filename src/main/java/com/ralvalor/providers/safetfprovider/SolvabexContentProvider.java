/*
 * Exposes security-key operations and VPN status to other apps through ContentProvider.call. call
 * maps a method name to a handler that reads its arguments from a Bundle and returns a Bundle,
 * usually holding an int "ret" status and a "result" payload. Some handlers call JNIAPI directly
 * with a device handle that is opened once and cached in mHandle; others go through the KeyWrapper
 * singleton. The verifyPIN, sm2Sign, getSafeCardID, readFile and readCert handlers run their key
 * call on one HandlerThread started in onCreate, while the calling thread waits on a per-call
 * lock. Monitor-server queries read shared state held by MyApplication and TunVpnService.
 */
package com.ralvalor.providers.safetfprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvabex.CertDetailInfo;
import com.solvabex.SolvaBex;
import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.bean.VendorInfoJson;
import com.ralvalor.key.KeyErrno;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.CardOperation;
import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.StartVpnActivity;
import com.ralvalor.safeclient.TunVpnService;
import com.ralvalor.safeclient.VerifyTime;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;
import com.ralvalor.sslvpn.SslvpnStatus;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvabexContentProvider extends ContentProvider {
    private static final int ANDROID_4_4_2 = 19;
	/**
	 * JNI bridge used directly by sm1, rsaSignWithoutDER, getPolicemanID, buildVendorInfo,
	 * passwordEnter and handle(); the other key operations go through KeyWrapper instead.
	 */
	private JNIAPI mSafeKey = new JNIAPI();
	/**
	 * Cached device handle, where 0 means not opened yet. Only handle() assigns it, and nothing in
	 * this class closes or resets it.
	 */
	private int mHandle = 0;
	private static final int XKR_IO_FAILED = -2;
	public static final int XKR_INVALID_PARA = -9;
	
    private static final String THIS_FILE = "SolvabexContentProvider";
    /**
     * Set to true before a worker thread fetches tunnel status, and cleared by that thread when it
     * finishes. It is volatile so the polling loop in getMonitorServerAddress sees the clear.
     */
    private volatile boolean blockMainThread = false;
	private String TAG = THIS_FILE;
	/**
	 * Single background thread that runs the posted key operations one at a time, in the order
	 * they were posted.
	 */
	HandlerThread handlerThread=new HandlerThread("provider_thread");
    private Handler myHandler;

    class MyHandler extends Handler {
        public MyHandler(Looper looper){
            super(looper);
        }
    }
	
	@Override
    public boolean onCreate() {  
        Log.e(TAG, "Init key module.");

        // getLooper returns null unless the thread is already alive, so start must come first;
        // every posting handler depends on myHandler being set here.
        handlerThread.start();
        myHandler = new MyHandler(handlerThread.getLooper());

		return true; 
    }

    /**
     * Opens the device lazily: while mHandle is 0 it calls OpenDev and caches h[0] only when
     * OpenDev returns 0. On failure it returns 0, and the next call tries again.
     */
    private int handle() {
        int[] h = new int[1];
        if (mHandle == 0 && mSafeKey.OpenDev(h) == 0) mHandle = h[0];
        return mHandle;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) { 
    	return null; 
    }
    
    @Override
    public String getType(Uri uri) {  return null; }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle ret = null;

        Log.d("app", "method = " + method);
        if (method.equals("startSafeClient")) {
            ret = startSafeClient();
        } else if (method.equals("verifyPIN")) {
            ret = verifyPIN(extras);
        } else if (method.equals("sm1")) {
            ret = sm1(extras);
        } else if (method.equals("rsaPriKeyCalc")) {
            ret = rsaPriKeyCalc(extras);
        } else if (method.equals("sm2Sign")) {
            ret = sm2Sign(extras);
        } else if(method.equals("getSM2ID")){
            ret = getSM2ID();
        } else if(method.equals("getSM2Param")){
            ret = getSM2Param();
        } else if (method.equals("getSafeCardID")) {
            ret = getSafeCardID();
        } else if (method.equals("getPolicemanID")) {
            ret = getPolicemanID();
        } else if (method.equals("getLastVerifyTime")) {
            ret = getLastVerifyTime();
        } else if (method.equals("getVendorInfo")) {
            ret = getVendorInfo();
        } else if (method.equals("getVPNTunnelState")) {
            ret = getVPNTunnelState();
        } else if (method.equals("getMonitorServerAddress")) {
            ret = getMonitorServerAddress();
        } else if (method.equals("checkWeakPassWD")) {
            ret = checkWeakPassWD();
        } else if (method.equals("passwordEnter")) {
            ret = passwordEnter(extras);
        } else if (method.equals("readDefaultCert")) {
            ret = readDefaultCert();
        } else if (method.equals("getDefaultCertSN")) {
            ret = getDefaultCertSN();
        }  else if (method.equals("excuteCmd")) {
            ret = excuteCmd(extras);
        } else if (method.equals("readFile")) {
            ret = readFile(extras);
        } else if (method.equals("readCert")) {
            ret = readCert(extras);
        } else if (method.equals("killSafeClient")) {
            ret = killClient();
        } else  {
            ret = new Bundle();
            ret.putInt("ret", -98);// unknown method
        }

        return ret;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {  return null; }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {  return 0; }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, 
            String[] selectionArgs) { return 0; }

    /**
     * Starts StartVpnActivity as a new task. In tunnel transport mode it then sleeps 500 ms before
     * reporting success. Any exception, including an interrupt during that sleep, yields -1.
     */
    private int startTunVpn() {
        try {
            Intent intent = new Intent(getContext(), StartVpnActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            if (MyApplication.myApplication.sslClientConfig.getTransportMode() == ConfigWrapper.MODE_TUNNEL) {
                Log.d(THIS_FILE, "Current mode tun, need to sleep 500 ms to ensure start success");
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startActivity StartVpnActivity failed");
            return -1;
        }
        return 0;
    }
    
    public Bundle startSafeClient() {
        Bundle retBundle = new Bundle();
        int ret = startTunVpn();
        retBundle.putInt("ret", ret);
        return retBundle;
    }

    public Bundle getVersion() {
        Bundle retBundle = new Bundle();
        byte[] version = new byte[256];
        int[] versionLen = new int[1];
        int ret = -1;
        retBundle.putInt("ret", ret);
        return retBundle;
    }
    
    /**
     * Runs the PIN check on the key thread and blocks until it finishes. The lock is held while
     * posting, and the runnable's own synchronized block cannot enter until lock.wait() releases
     * it. That order means the notify cannot fire before the wait starts. If the wait is
     * interrupted, the bundle is returned as it stands at that moment.
     */
    public Bundle verifyPIN(Bundle inBundle){
        Bundle retBundle = new Bundle();

        int[] ret = new int[1];
        ret[0] = -1;
        Object lock = new Object();
        synchronized (lock) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    int role=inBundle.getInt("pinrole", -1);
                    // When no role is given, the PIN is read as a String and the raw KeyWrapper
                    // code is returned. When a role is given, the PIN is read as bytes, decoded
                    // with the default charset, and the code is mapped through
                    // KeyErrno.errParseToXdja.
                    if (role == -1) {    /* no role supplied: call from the FORWARD client */
                        String pinStr = inBundle.getString("pin");
                        Log.d(THIS_FILE, "This is from FORWARD Client invoke");
                        ret[0] = KeyWrapper.getInstance().verifyPIN(pinStr);
                        retBundle.putInt("ret", ret[0]);
                    } else {
                        byte[] pin = inBundle.getByteArray("pin");
                        ret[0] = KeyWrapper.getInstance().xdjaKeyVerifyPIN(new String(pin), role);
                        retBundle.putInt("ret", KeyErrno.errParseToXdja(ret[0]));
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return retBundle;
    }
    
	/**
	 * Runs SM1 through JNIAPI on the calling thread. The output buffer has exactly inlen bytes, so
	 * the result is as long as the input. The "result" key is added only when ret is 0, and ret is
	 * passed back unmapped.
	 */
	public Bundle sm1(Bundle inBundle){
		Bundle retBundle = new Bundle();
		byte[] datain = inBundle.getByteArray("datain");
		int inlen = inBundle.getInt("inlen");
		int flag = inBundle.getInt("flag");
		int kid = inBundle.getInt("kid");
		byte[] iv = inBundle.getByteArray("iv");
		
		int ret = -1;
		byte[] dataout = new byte[inlen];
		
		// handle() opens the device on first use; if opening failed, 0 is passed as the handle.
		ret = mSafeKey.SM1(handle(), datain, inlen, flag, dataout, (byte) kid, iv);
		if (ret == 0) {
			retBundle.putByteArray("result", dataout);
		}
		retBundle.putInt("ret", ret);
		return retBundle;
	}

	/**
	 * Private-key RSA operation with two modes. A nonzero bits value sizes the output buffer at
	 * bits/8 bytes, for example 2048 bits gives 256 bytes. When bits is 0, the key is chosen by
	 * "fid" and the buffer is inlen bytes. The whole buffer is returned without trimming it to
	 * outlen.
	 */
	public Bundle rsaPriKeyCalc(Bundle inBundle){
		Bundle retBundle = new Bundle();
        int ret = -1;
        int bits = inBundle.getInt("bits");
		int inlen = inBundle.getInt("inlen");
		byte[] datain = inBundle.getByteArray("datain");
        byte[] dataout;
        int[] outlen = new int[1];

        if (bits != 0) {
            dataout = new byte[bits/8];
            ret = KeyWrapper.getInstance().RSAPrikeyCalc(bits, datain, inlen, dataout, outlen);
        } else {
            byte[] fid = inBundle.getByteArray("fid");
            dataout = new byte[inlen];
            ret = KeyWrapper.getInstance().xdjaRSAPrikeyCalc(fid, datain, inlen, dataout, outlen);
        }

		if (ret == 0) {
			retBundle.putByteArray("result", dataout);
		}
		retBundle.putInt("ret", KeyErrno.errParseToXdja(ret));
		return retBundle;
	}

	/**
	 * Builds and signs a padded block. With datatype 1, datain is first hashed here with SHA1 into
	 * a 20-byte digest; any other datatype uses the caller's "digest". This method uses mHandle as
	 * it stands, so it relies on handle() having opened the device earlier.
	 */
	public Bundle rsaSignWithoutDER(Bundle inBundle){
		Bundle retBundle = new Bundle();
		
		int bits = inBundle.getInt("bits");
		byte[] prifid = inBundle.getByteArray("prifid");
		int datatype = inBundle.getInt("datatype");
		byte[] datain = inBundle.getByteArray("datain");
		int inlen = inBundle.getInt("inlen");
		byte[] digest = inBundle.getByteArray("digest");
		
		byte[] sha1Value = new byte[20];
		final boolean NO_HASH = datatype == 1;
		if (NO_HASH) {
			int sha1Ret = -1;
		    sha1Ret = mSafeKey.SHA1(mHandle, datain, inlen, sha1Value);
		    // A failed SHA1 shows a toast and returns the raw SHA1 code with no result.
		    if (sha1Ret != 0) {
				Toast.makeText(getContext(),
						R.string.sha1_digest_error, Toast.LENGTH_SHORT).show();
				retBundle.putInt("ret", sha1Ret);
				return retBundle;
		    }
		} else {
			// A missing digest only shows a toast; execution continues into the padding step.
			if (digest == null) {
				Toast.makeText(getContext(), 
						R.string.digest_error, Toast.LENGTH_SHORT).show();
			}
		}

        // PS and the block length depend only on whether bits equals 1024. 1024 gives a 128-byte
        // block passed as inLength, and any other value gives 256.
        byte[] PS = CardOperation.genPSValue(bits == 1024);
        if (NO_HASH) {
        	datain = CardOperation.formatPKCS(PS, sha1Value);
        }
        else {
        	datain = CardOperation.formatPKCS(PS, digest);
        }
		
		int ret = -1;
		byte[] dataout = new byte[256];
		int[] outlen = new int[1];
		int inLength = (bits==1024)?128:256;

		ret = mSafeKey.RSAPriKeyCalc(mHandle, prifid, datain, inLength, dataout, outlen);
		
		if (ret == 0) {
			// The 256-byte output buffer is trimmed to the outlen reported by the key.
			byte[] result = new byte[outlen[0]];
			System.arraycopy(dataout, 0, result, 0, result.length);
			retBundle.putByteArray("result", result);
		}
		retBundle.putInt("ret", ret);
		return retBundle;
	}
	
	/**
	 * SM2 signing, run on the key thread with the same post-then-wait locking as verifyPIN. The
	 * 64-byte signature buffer is returned whole on success. "ret" is added only after the wait
	 * and is mapped through errParseToXdja.
	 */
	public Bundle sm2Sign(final Bundle inBundle){
        final Bundle retBundle = new Bundle();
		
		byte[] pubfid = inBundle.getByteArray("pubfid");
		byte[] prifid = inBundle.getByteArray("prifid");
        final int datatype = inBundle.getInt("datatype");
        final byte[] datain = inBundle.getByteArray("datain");
        final int inlen = inBundle.getInt("inlen");
        final int ishashed = inBundle.getInt("ishashed");
        final byte[] dataout = new byte[64];
        final int[] outlen = new int[1];

        final int[] ret = new int[1];
        ret[0] = -1;

        final Object lock = new Object();
        synchronized (lock) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If either fid is missing, the default-key path is used with the ishashed
                    // flag, and datatype is ignored; with both fids, datatype is passed and
                    // ishashed is ignored.
                    if (pubfid == null || prifid == null) {
                        ret[0] = KeyWrapper.getInstance().SM2Sign(ishashed, datain, inlen, dataout, outlen);
                    } else {
                        ret[0] = KeyWrapper.getInstance().xdjaSM2Sign(pubfid, prifid, datatype, datain, inlen, dataout, outlen);
                    }
                    if (ret[0] == 0) {
                        retBundle.putByteArray("result", dataout);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        retBundle.putInt("ret", KeyErrno.errParseToXdja(ret[0]));
		return retBundle;
	}

    /**
     * On success, returns the SM2 curve parameters as a Parcelable, together with the raw ret
     * code.
     */
    public Bundle getSM2Param() {
        Bundle result =new Bundle();
        XDJA_SM2_PARAM sm2Param= new XDJA_SM2_PARAM();
        int ret = KeyWrapper.getInstance().getSM2Param(sm2Param);
        if (ret == 0) {
            result.putParcelable("result", sm2Param);
        }
        result.putInt("ret", ret);

        return result;
    }

    /**
     * Returns the whole 128-byte id buffer, with "len" giving how many of those bytes are valid.
     * Both keys are present only when ret is 0.
     */
    public Bundle getSM2ID() {
        Bundle result =new Bundle();
        byte[] id=new byte[128];
        int[] len=new int[1];
        int ret=KeyWrapper.getInstance().getSM2ID(id,len);
        if(ret == 0) {
            result.putByteArray("id", id);
            result.putInt("len", len[0]);
        }
        result.putInt("ret",ret);
        return result;
    }

    /**
     * Reads the card serial on the key thread into a 64-byte buffer and decodes cardIdLen bytes
     * with the default charset. On failure, "result" is put as null, and "ret" is the mapped code.
     */
    public Bundle getSafeCardID(){
        Bundle retBundle = new Bundle();
        final int[] ret = new int[1];
        ret[0] = -1;
        final byte[] cardIdArray = new byte[64];
        final int[] cardIdLen = new int[1];
        final Object lock = new Object();

        synchronized (lock) {

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    String cardId = null;
                    ret[0] = KeyWrapper.getInstance().getSN(cardIdArray, cardIdLen);
                    if (ret[0] == 0) {
                        cardId = new String(cardIdArray, 0, cardIdLen[0]);
                        Log.d(TAG, "Card id " + cardId);
                    }
                    retBundle.putString("result", cardId);
                    retBundle.putInt("ret", KeyErrno.errParseToXdja(ret[0]));
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return retBundle;
    }

    /**
     * Opens a separate device handle rather than using mHandle, and closes it on every path after
     * a successful open. It reads a 2-byte big-endian length from offset 0 of the file, then that
     * many bytes from offset 2, and decodes them as GBK. Any device failure, or a zero length,
     * returns null instead of a Bundle. The Bundle never carries "ret".
     */
    public Bundle getPolicemanID()
    {
        Bundle retBundle = new Bundle();
        int[] handle = new int[2];
        int ret = -1;

        //索引
        byte[] fid = {0x00, (byte)0x9A};
        int dataLen = 0;
        byte[] pDataLen = new byte[2];
        byte[] pData = null;
        String policemanID = "";
        ret = mSafeKey.OpenDev(handle);

        if (0 != ret)
        {
            Log.e("SolvabexContentProvider","getPolicemanID, OpenDev faild,  ret = " + ret);
            return null;
        }

        ret = mSafeKey.ReadFile(handle[0], fid, 0, 2, pDataLen);
        if (0 != ret)
        {
            Log.e("SolvabexContentProvider","getPolicemanID , get pDataLen failed, ret = " + ret);
            mSafeKey.CloseDev(handle[0]);
            return null;
        }
        // The two bytes are folded big-endian, so {0x01, 0x2C} gives 300. Masking limits the value
        // to 0..65535, so the check below only rejects zero.
        dataLen = byteToInt(pDataLen, 2);
        Log.d("SolvabexContentProvider", "dataLen = " + dataLen );

        if (dataLen <= 0)
        {
            Log.e("SolvabexContentProvider", "dataLen = " + dataLen );
            mSafeKey.CloseDev(handle[0]);
            return null;
        }

        pData = new byte[dataLen];
        ret = mSafeKey.ReadFile(handle[0], fid, 2, dataLen, pData);
        if (0 != ret)
        {
            Log.e("SolvabexContentProvider","getPolicemanID , get pData failed, ret = " + ret);
            mSafeKey.CloseDev(handle[0]);
            return null;
        }

        mSafeKey.CloseDev(handle[0]);

        try {
            policemanID = new String(pData, 0, dataLen, "gbk");
            Log.d("SolvabexContentProvider", "policemanID = " + policemanID);
            // If GBK is unsupported, the Bundle is returned empty.
            retBundle.putString("result", policemanID);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retBundle;
    }

    /**
     * Returns the stored last verification time under "lastVerifyTime", with no "ret" key.
     */
    public Bundle getLastVerifyTime() {
        Bundle bundle = new Bundle();
        long last = VerifyTime.readLastVerifyTime(getContext());
        Log.d("认证时间","读取到的认证时间"+last);
        bundle.putLong("lastVerifyTime", last);
        return bundle;
    }

    public Bundle getVPNTunnelState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", Function.isVPNConnected());
        return bundle;
    }

    /**
     * Returns a JSON-RPC style string with jsonrpc "2.0", id "1" and a result object holding res
     * and serveraddress. When the VPN is down, res is FAILED and serveraddress is empty. Transport
     * mode reports a loopback IP with tunelmode "101". Other modes read status over the
     * TunVpnService socket and report tunelmode "100".
     */
    public Bundle getMonitorServerAddress() {
        Bundle bundle = new Bundle();
        int res = -1;
        String serverAddr = null;
        MyApplication myApplication = MyApplication.myApplication;

        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("id", "1");
            JSONObject result = new JSONObject();
            JSONObject serveraddress = new JSONObject();
            if (!Function.isVPNConnected()) {
                result.put("res","FAILED");
                Log.d(TAG, "safeVerifySuccess false");
            } else {
                result.put("res", "OK");
                Log.d("AidlService", "safeVerifySuccess true");
                if (ConfigWrapper.MODE_TRANS == myApplication.sslClientConfig.transportMode) {
                    SslvpnStatus sslvpnStatus = new SslvpnStatus();
                    if (myApplication.sslvpn != null) {
                        res = myApplication.sslvpn.getStatus(sslvpnStatus);
                        serveraddress.put("monitorserverip", "127.0.0.1");
                        // The IP is always written in this branch, but the ports are written only
                        // when getStatus returns 0.
                        if (res == 0 && sslvpnStatus != null) {
                            serveraddress.put("monitorserverporxyport", sslvpnStatus.monitorserverporxyport);
                            serveraddress.put("monitorserverporxyport1", sslvpnStatus.monitorserverporxyport1);
                        }
                        serveraddress.put("tunelmode", "101");
                    } else {
                        result.put("res", "FAILED");
                    }
                } else {
                    int count = 0;
                    final SslvpnStatus sslvpnStatus = new SslvpnStatus();
                    // The socket exchange runs on a worker thread while this thread polls the flag
                    // every 100 ms. count runs from 0 to 30, so there are at most 31 sleeps, about
                    // 3.1 s. After that the code moves on with whatever fields are filled;
                    // org.json drops keys whose value is null.
                    blockMainThread = true;
                    new Thread(){
                        public void run() {
                            getCurSslvpnStatus(sslvpnStatus);
                            blockMainThread = false;
                        };
                    }.start();
                    while (blockMainThread && count <= 30) {
                        count ++;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (sslvpnStatus != null) {
                        serveraddress.put("monitorserverip", sslvpnStatus.monitorSrvIp);
                        serveraddress.put("realPort", sslvpnStatus.monitorserverporxyport);
                        serveraddress.put("realPort1", sslvpnStatus.monitorserverporxyport1);
                    }
                    serveraddress.put("tunelmode", "100");
                }

            }

            result.put("serveraddress", serveraddress);
            json.put("result", result);
            serverAddr = json.toString();
            Log.d("AidlService","getMonitorServerAddress : " + serverAddr);

            bundle.putString("result", serverAddr);
            return bundle;
        } catch (JSONException e) {
            // A JSON error yields an empty "result" string instead of partial JSON.
            bundle.putString("result", "");
        }
        return bundle;
    }

    /**
     * Reads the native library version, decodes it with the default charset and fills
     * VendorInfoJson with a fixed vendor name, empty extendinfo and id 2. res is OK only when the
     * version text is non-empty, which also covers a failed GetVersion, where versionStr stays
     * null. The object is serialized with Gson.
     */
    private String buildVendorInfo() {
        String versionStr = null;
        String vendorInfo = null;
        Gson gson = new Gson();
        byte[] version = new byte[256];
        int[] versionLen = new int[1];
        VendorInfoJson vendorInfoJson = new VendorInfoJson();

        int ret = -1;
        ret = mSafeKey.GetVersion(version, versionLen);
        if (ret == 0) {
            versionStr = new String(version, 0, versionLen[0]);
        }
        vendorInfoJson.getResult().getVendorinfo().setVendor("xdja");
        vendorInfoJson.getResult().getVendorinfo().setVersion(versionStr);
        vendorInfoJson.getResult().getVendorinfo().setExtendinfo("");
        vendorInfoJson.setId(2);
        if (TextUtils.isEmpty(versionStr)) {
            vendorInfoJson.getResult().setRes("FAILED");
        } else {
            vendorInfoJson.getResult().setRes("OK");
        }

        vendorInfo = gson.toJson(vendorInfoJson);
        Log.d("AidlService","getVendorInfo : " + vendorInfo);
        return vendorInfo;
    }

    public Bundle getVendorInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("result", buildVendorInfo());
        return bundle;
    }

    /**
     * If the application object is missing, the password is reported as weak.
     */
    public Bundle checkWeakPassWD() {
        Bundle bundle = new Bundle();

        MyApplication application = MyApplication.myApplication;
        boolean isWeak = application==null ? true : application.isWeakPassWD;
        bundle.putBoolean("result", isWeak);
        return bundle;
    }

    /**
     * Checks a PIN against the device and reports only true or false. An empty or absent PIN
     * returns false without touching the device.
     */
    public Bundle passwordEnter(Bundle inBundle) {
        String testPin = inBundle.getString("pin", "");
        Bundle bundle = new Bundle();
        MyApplication application = MyApplication.myApplication;
        int role = 1;
        int ret = -1;

        if (TextUtils.isEmpty(testPin)) {
            bundle.putBoolean("result", false);
            return bundle;
        }

        // The role defaults to 1 when no application object exists. The configured role is used
        // only when it is 1 or 17; any other role is replaced by one derived from the configured
        // certificate id.
        if(application!= null) {
            role = application.sslClientConfig.getRole();
            if (role != 1 && role != 17) {
                byte[] defaultCertId = application.sslClientConfig.getCertId();
                role = Function.generateRole(defaultCertId);
            }
        }
        ret = mSafeKey.VerifyPIN(handle(), role, testPin.getBytes(), testPin.length());
        bundle.putBoolean("result", ret==0);
        return bundle;
    }

    /**
     * Looks up the serial number of a certificate through SolvaBex. fid starts as {0x00, 0x29} and
     * is replaced by the configured cert id when a config exists. "result" is the serial when nres
     * is 0 and an empty string otherwise.
     */
    public Bundle getDefaultCertSN(){
        Bundle bundle = new Bundle();
        MyApplication application = MyApplication.myApplication;
        int nres = -1;
        CertDetailInfo certDetailInfo = null;
        SolvaBex tf = new SolvaBex();
        byte[] fid = {0x00, 0x29};

        if(application != null && application.sslClientConfig != null) {
            /* cerInfo 转为 certID */
            fid = application.sslClientConfig.getCertId();
            // The two bytes are logged as concatenated signed decimals, so {0x00, 0x29} logs as
            // "041".
            Log.d(TAG, "CertId :" + fid[0] + fid[1]);
        }

        certDetailInfo = new CertDetailInfo();
        nres = tf.GetCertDetailInfo(handle(), fid, certDetailInfo);
        Log.d("SolvabexContentProvider", "handle = " + mHandle + "Get cert detail info ret " + nres);

        bundle.putInt("ret", nres);
        bundle.putString("result", nres==0 ? certDetailInfo.sn : "");
        return bundle;
    }

	/**
	 * Reads readlen bytes from readpos of file fid on the key thread. The buffer is sized by
	 * readlen and returned whole when the read succeeds. "ret" is mapped and added after the wait.
	 */
	public Bundle readFile(final Bundle inBundle) {
        final Bundle retBundle = new Bundle();
		final byte[] fid = inBundle.getByteArray("fid");
		final int readpos = inBundle.getInt("readpos");
        final int readlen = inBundle.getInt("readlen");
		final int[] ret = new int[1];
		ret[0] = -1;
		final byte[] dataout = new byte[readlen];

		final Object lock = new Object();
        synchronized (lock) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    ret[0] = KeyWrapper.getInstance().xdjaKeyReadFile(fid, readpos, readlen, dataout);
                    if (ret[0] == 0) {
                        retBundle.putByteArray("result", dataout);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        retBundle.putInt("ret", KeyErrno.errParseToXdja(ret[0]));

		return retBundle;
	}

    /**
     * Posts the app exit to the application's handler and returns ret 0 at once, before the exit
     * runs.
     */
    public Bundle killClient() {
        Bundle bundle = new Bundle();
        Log.e("SolvabexContentProvider", "Force kill safeclient");
        MyApplication.myApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Function.exitApp(MyApplication.myApplication);
            }
        });
        bundle.putInt("ret", 0);
        return bundle;
    }

    /**
     * Reads a certificate by fid on the key thread into a 2048-byte buffer, then trims it to
     * certlen on success. "ret" is mapped and added after the wait.
     */
    public Bundle readCert(final Bundle inBundle) {
        final Bundle retBundle = new Bundle();
        final byte[] fid = inBundle.getByteArray("fid");
        final int[] ret = new int[1];
        ret[0] = -1;
        final Object lock = new Object();

        final byte[] certbuf = new byte[2048];
        final int[] certlen = new int[1];
        synchronized (lock) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    ret[0] = KeyWrapper.getInstance().xdjaKeyReadCert(fid, certbuf, certlen);
                    if (ret[0] == 0) {
                        byte[] result = new byte[certlen[0]];
                        System.arraycopy(certbuf, 0, result, 0, result.length);
                        retBundle.putByteArray("result", result);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        retBundle.putInt("ret", KeyErrno.errParseToXdja(ret[0]));

        return retBundle;
    }

    /**
     * Reads the signing certificate through KeyWrapper into a 2048-byte buffer and trims it to
     * certLen. ret is returned unmapped. The configured cert id is only logged.
     */
    public Bundle readDefaultCert() {
        Bundle bundle = new Bundle();
        MyApplication application = MyApplication.myApplication;
        int ret = -1;
        byte[] fid = null;
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];

        if(application!= null && application.sslClientConfig != null) {
            fid = application.sslClientConfig.getCertId();
            Log.d(TAG, "CertId :" + fid[0] + fid[1]);
        }

        ret = KeyWrapper.getInstance().readSignCert(certBuf, certLen);
        if (ret == 0) {
            byte[] result = new byte[certLen[0]];
            System.arraycopy(certBuf, 0, result, 0, result.length);
            bundle.putByteArray("result", result);
        }
        bundle.putInt("ret", ret);
        return bundle;
    }

    /**
     * Passes "cmd" to the SSL VPN's executeOuterCmd and returns its string with ret 0. When the
     * application or its sslvpn is missing, it returns ret -1 with no result.
     */
    public Bundle excuteCmd(Bundle inBundle) {
        MyApplication application = MyApplication.myApplication;
        Bundle outBundle = new Bundle();

        String cmd = inBundle.getString("cmd");

        if(application != null && application.sslvpn != null) {
            outBundle.putInt("ret", 0);
            outBundle.putString("result", application.sslvpn.executeOuterCmd(cmd));
        } else {
            outBundle.putInt("ret", -1);
        }

        return outBundle;
    }

    /**
     * Folds the first len bytes big-endian. Each byte is masked to 0..255 so a negative byte does
     * not sign-extend; for example {0x01, 0xF4} gives 500. With len over 4, the earliest bytes
     * shift out of the int.
     */
    public static int byteToInt(byte[] b, int len) {
        int mask=0xff;
        int temp=0;
        int n=0;
        for(int i=0;i<len;i++) {
            n<<=8;
            temp=b[i]&mask;
            n|=temp;
        }

        return n;
    }

    /**
     * Sends "GETCURSTATUS" on the tunnel socket, reads up to 4096 bytes and splits the reply on
     * '#'. Fields 3, 4 and 5 become the two proxy ports and the monitor IP, so a reply
     * "a#b#c#P#Q#H" yields P, Q and H. A missing application or socket, or an empty reply, sets
     * the IP to "". A reply with fewer than six fields leaves the status untouched.
     */
    private void getCurSslvpnStatus(SslvpnStatus sslvpnStatus){
        String temp = null;
        int vpnstatelen = 0;
        byte[] vpnstate = new byte[4096];
        MyApplication myApplication = MyApplication.myApplication;

        if (myApplication == null) {
            sslvpnStatus.monitorSrvIp = "";
            return;
        }

        if (TunVpnService.sock == null) {
            sslvpnStatus.monitorSrvIp = "";
            return;
        }

        TunVpnService.sock.sendData("GETCURSTATUS");
        vpnstatelen = TunVpnService.sock.recvData(vpnstate);
        Log.d("AidlService", "vpnstatelen = " + vpnstatelen);
        if (vpnstatelen <= 0) {
            Log.d("AidlService", "vpnstatelen = " + vpnstatelen);
            sslvpnStatus.monitorSrvIp = "";
            return;
        }

        temp = new String(vpnstate, 0, vpnstatelen);

        Log.d("AidlService", "temp = " + temp);

        String[] arrayStr = temp.split("#");

        if (arrayStr.length < 6) {
            Log.d("AidlService", "arrayStr.length = " + arrayStr.length);

            return ;
        }

        sslvpnStatus.monitorserverporxyport= arrayStr[3];
        sslvpnStatus.monitorserverporxyport1 = arrayStr[4];
        sslvpnStatus.monitorSrvIp = arrayStr[5];
    }
}
