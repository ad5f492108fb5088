/*
 * Exposes one card-access object (TMCAPI) through a process-wide singleton that tracks an
 * initialization state machine (NULL, INITIALIZING, READY, INVALID) and notifies registered
 * listeners whenever the state changes. init checks the SIM: with a ready SIM it posts openService
 * to the application handler and arms a 20-second timeout, and the isSupported callback then
 * decides between READY and INVALID. Without a ready SIM it marks the init as pending, arms a
 * 10-second timeout and lets onSimStateChanged open the service once the SIM becomes ready. Each
 * public card operation builds an inner CoverCardRunnable whose run method gates the call on the
 * state, waits out initialization, and retries communication errors before reinitializing. Losing
 * the SIM while READY can tear the card down and exit the app.
 */
package com.ralvalor.key.covercard;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.key.KeyDevInfo;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.event.EventManager;
import com.ralvalor.safeclient.event.SimStateChangedListener;
import com.ralvalor.safeclient.ui.AlertUtil;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.tmc.TMCAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import opencard.core.util.HexString;

public class CoverCardWrapper implements SimStateChangedListener, TMCAPI.TMCAPICallBack {
    /**
     * Codes that init returns or that run hands back through lastErrCode; they lie in the
     * -200..-204 range, apart from the card API's own return values such as -100, -2 and -18 that
     * run also returns.
     */
    public static class StatusCode {
        public static final int SUCCESS = 0;
        public static final int APP_NOT_INITIALIZED = -200;
        public static final int INIT_FAILED = -201;
        public static final int SIM_NOT_VALID = -202;
        public static final int NOT_STARTED = -203;
        public static final int INIT_IN_PROGRESS = -204;
    }

    /**
     * Values held in state; NULL is 0, which matches the field's initial value, so a fresh wrapper
     * starts in NULL without any call to setCardState.
     */
    public static class CardState {
        public static final int INVALID = -1;
        public static final int NULL = 0;
        public static final int INITIALIZING = 1;
        public static final int READY = 2;

        /**
         * Only used for readable logging; any int outside the four states maps to the fallback
         * text rather than throwing.
         */
        public static String getComment(int state) {
            switch (state) {
            case INVALID:
                return "INVALID";
            case NULL:
                return "NULL";
            case INITIALIZING:
                return "INITIALIZING";
            case READY:
                return "READY";
            default:
                return "UNKONW STATE";
            }
        }
    }

    /**
     * Created by openService or by the pending-init path in onSimStateChanged, and set to null by
     * destroy; every doRun dereferences it, so it can only be relied on while state is READY.
     */
    private static TMCAPI coverCard = null;

    private static final String THIS_FILE = "CoverCardWrapper";

    /**
     * Changed only inside setCardState, which is what guarantees listeners hear about every
     * transition.
     */
    private int state = 0;
    private static CoverCardWrapper coverCardWrapper = null;
    /**
     * Cached from TelephonyManager in getInstance and updated by onSimStateChanged; init reads the
     * live SIM state into a local of the same name, so init never updates this field.
     */
    private static int simState = -1;
    private int connectTimeout = 10;

    // 记录初始化过程中的错误码
    private int lastErrCode = StatusCode.SUCCESS;
    /**
     * True while init is waiting for the SIM; cleared by a SIM_STATE_READY event (which then opens
     * the service), by the noSimTimer timeout, or by destroy.
     */
    private boolean hasPendingInit = false;

    private List<CoverCardStateChangedListener> listenerList = new ArrayList<CoverCardStateChangedListener>();
    private static TelephonyManager telephonyManager;

   

    private CoverCardWrapper() {
    }

    /**
     * Lazily creates the singleton on the first call, and only then registers it for SIM events
     * and caches the current SIM state; later calls return the same object.
     */
    public static CoverCardWrapper getInstance() {
        if (null == coverCardWrapper) {
            coverCardWrapper = new CoverCardWrapper();
            EventManager.getInstance().addSimStateChangedListener(coverCardWrapper);
            telephonyManager = (TelephonyManager) MyApplication.myApplication
                    .getSystemService(Context.TELEPHONY_SERVICE);
            simState = telephonyManager.getSimState();
        }
        return coverCardWrapper;
    }
    
    /**
     * preState is captured before destroy runs, so leaving INITIALIZING or READY for INVALID
     * notifies twice: destroy moves the state to NULL and notifies, then INVALID still differs
     * from preState and is notified too. Example: READY to INVALID gives listeners NULL, then
     * INVALID. NULL to INVALID skips destroy and notifies once; setting the same state again
     * notifies nobody.
     */
    private void setCardState(int curState) {
        int preState = state;
        if(curState == CardState.INVALID) {
            if(state == CardState.INITIALIZING || state == CardState.READY) {
                destroy();
            }
        }
        if (preState != curState) {
            state = curState;
            notifyListeners(state);
        }
    }

    /**
     * Listeners run synchronously on whatever thread changed the state, which can be a Timer
     * thread, the application handler or the caller of a card operation.
     */
    private void notifyListeners(int state) {
        for (CoverCardStateChangedListener listener : listenerList) {
            listener.onCoverCardStateChanged(state);
        }
    }

   

    /**
     * Duplicates are kept, so a listener added twice is notified twice per change, and each
     * removeStateListener call removes only one occurrence.
     */
    public boolean addStateListener(CoverCardStateChangedListener listener) {
        return listenerList.add(listener);
    }

    public boolean removeStateListener(CoverCardStateChangedListener listener) {
        return listenerList.remove(listener);
    }

    public int getState() {
        return state;
    }

    // OpenSEService的回调，判断服务是否可用
    public void isSupported(boolean b) {
        // Cancelling the open-service timeout first stops it from later forcing INVALID after the
        // service has already answered.
        if (openServiceTimer != null) {
            openServiceTimer.purge();
            openServiceTimer.cancel();
            openServiceTimer = null;
        }
        // destroy may have run between OpenSEService and this callback, leaving no card object to
        // query.
        if (coverCard == null) {
            Log.d(THIS_FILE, "Covercard is destroyed already");
            return;
        }
        Log.d(THIS_FILE, "Is supported ? " + b);
        // The boolean argument is only logged; readiness is decided by GetOtiType, where "Not
        // Support" means failure and any other string means READY.
        String strOtiType = coverCard.GetOtiType();
        if (strOtiType.equals("Not Support")) {
            Log.e(THIS_FILE, "Cover card init failed.");
            lastErrCode = StatusCode.INIT_FAILED;
            setCardState(CardState.INVALID);
        } else {
            Log.e(THIS_FILE, "Cover card init success. Ready to use");
            lastErrCode = StatusCode.SUCCESS;
            setCardState(CardState.READY);
            Log.d(THIS_FILE, "Covercard open success, OTI type:" + strOtiType);
        }
    }

    /**
     * Base for every card operation: doRun makes one card call, and run decides from state whether
     * and when to make it. NULL stores and returns NOT_STARTED, INVALID returns the error left by
     * init, READY calls at once with retries, and INITIALIZING waits (off the main thread) until
     * READY.
     */
    private abstract class CoverCardRunnable {
        /**
         * Arguments arrive boxed in Object varargs and are cast back by position, so the order in
         * each public method's run call must match the casts in its subclass, or the call throws
         * ClassCastException.
         */
        protected abstract int doRun(Object... args);

        public int run(Object... args) {
            // Allows up to four retries after the first failure, one second apart. Example: five
            // calls in a row all return -100; retryCnt goes 4 to 0, the loop ends, and the card is
            // destroyed and reinitialized while the caller still gets -100.
            int retryCnt = 4;
            if (state == CardState.NULL) {
                lastErrCode = StatusCode.NOT_STARTED;
                return lastErrCode;
            }
            if (state == CardState.INVALID) {
                return lastErrCode;
            }
            if (state == CardState.READY) {
                int ret = doRun(args);
                if (ret == 0) {
                    return ret;
                }
                // 通信类错误时打开日志并重试，重试用尽后重新初始化
                if (ret == -100 || ret == -2 || ret == -18) {
                    // Card logging is switched on only for the retry window and switched off again
                    // once the loop ends.
                    coverCard.SetLogFlag(true);
                    do {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Another thread may have destroyed the card meanwhile, leaving coverCard null.
                        if (state != CardState.READY) {
                            return ret;
                        }
                        ret = doRun(args);
                        if (ret == 0) {
                            return ret;
                        }
                        retryCnt--;
                    } while ((ret == -100 || ret == -2 || ret == -18) && retryCnt > 0);
                    coverCard.SetLogFlag(false);
                    // init only schedules a new open and returns at once, so this call returns the
                    // last failing code, not the reinit result; later calls will find the state
                    // INITIALIZING.
                    if (retryCnt == 0) {
                        destroy();
                        init();
                    }
                }
                return ret;
            }
            // Sleeping on the main thread would block the UI, so main-thread callers get
            // lastErrCode at once, normally INIT_IN_PROGRESS set by init.
            if (Function.isMainThread() && state == CardState.INITIALIZING) {
                Log.d(THIS_FILE, "Main thread can't sleep here.");
                return lastErrCode;
            }
            System.currentTimeMillis();
            // 等待初始化完成
            while (state == CardState.INITIALIZING) {
                Log.d(THIS_FILE, "Cover card is not ready. Wait!");
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Becoming READY mid-wait leads into the same call-and-retry sequence as the READY
                // branch above, and the two share retryCnt.
                if (state == CardState.READY) {
                    int ret = doRun(args);
                    if (ret == 0) {
                        return ret;
                    }
                    if (ret == -100 || ret == -2 || ret == -18) {
                        coverCard.SetLogFlag(true);
                        do {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (state != CardState.READY) {
                                return ret;
                            }
                            ret = doRun(args);
                            if (ret == 0) {
                                return ret;
                            }
                            retryCnt--;
                        } while ((ret == -100 || ret == -2 || ret == -18) && retryCnt > 0);
                        coverCard.SetLogFlag(false);
                        if (retryCnt == 0) {
                            destroy();
                            init();
                        }
                    }
                    return ret;
                }
                // destroy during the wait lands here; it leaves lastErrCode unchanged, so the code
                // seen is whatever init or a timeout last stored.
                if (state == CardState.NULL) {
                    return lastErrCode;
                }
                if (state == CardState.INVALID) {
                    return lastErrCode;
                }
            }
            // Reached when state leaves INITIALIZING after the checks in an iteration but before
            // the loop test runs again.
            return lastErrCode;
        }
    }

    /**
     * args[0] must hold at least 32 bytes and args[1] is a one-element length array; only on
     * success are the first 32 bytes of cardid copied and 32 reported, so on failure both outputs
     * keep their old contents.
     */
    private class GetCardIDRunnable extends CoverCardRunnable {
        @Override
        protected int doRun(Object... args) {
            byte[] cardId = (byte[]) args[0];
            int cardIdLen[] = (int[]) args[1];

            XDJA_DEVINFO deviceInfo = new XDJA_DEVINFO();
            int ret = coverCard.GetDevInfo(deviceInfo);
            if (ret == 0) {
                cardIdLen[0] = 32;
                Log.d(THIS_FILE, "Get dev info success.");
                System.arraycopy(deviceInfo.cardid, 0, cardId, 0, 32);
                return ret;
            } else {
                Log.e(THIS_FILE, "Get dev info failed. ret = " + ret);
            }
            return ret;
        }
    }
    
    private class  GetDevInfoRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            XDJA_DEVINFO xdja_devinfo = (XDJA_DEVINFO) args[0];
            return coverCard.GetDevInfo(xdja_devinfo);
        }
        
    }
    
    /**
     * devinfo is filled in by the card only when the call gets that far; on a state-gate return it
     * is left as passed.
     */
    public int getDevInfo(XDJA_DEVINFO devinfo) {
    	return new GetDevInfoRunnable().run(devinfo);
    }

    /**
     * len is boxed to Integer here and unboxed again in GenerateRandomRunnable; random must be
     * provided by the caller and is filled in by the card.
     */
    public int genRandom(int len, byte[] random) {
        return new GenerateRandomRunnable().run(len, random);
    }

    private class GenerateRandomRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.GenRandom((Integer) args[0], (byte[]) args[1]);
        }

    }
    
    /**
     * Unlike verifyPIN, the caller's role is forwarded unchanged to ChangePIN, together with both
     * PINs and their lengths.
     */
    public int changePIN(int role, byte[] oldpin, int oldlen, byte[] newpin, int newlen) {
        return new ChangePINRunnable().run(role, oldpin, oldlen, newpin, newlen);
    }

    private class ChangePINRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.ChangePIN((Integer) args[0], (byte[]) args[1], (Integer) args[2] ,(byte[]) args[3] ,(Integer) args[4]);
        }
        
    }
    
    public int createFile(XDJA_FILE file) {
        return new CreateFileRunnable().run(file);
    }
    
    private class CreateFileRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.CreateFile((XDJA_FILE) args[0]);
        }
        
    }

    /**
     * Argument order fid, pos, len, data matches the positional casts in WriteFileRunnable.
     */
    public int writeFile(byte[] fid, int pos, int len, byte[] data) {
        return new WriteFileRunnable().run(fid, pos, len, data);
    }

    private class WriteFileRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.WriteFile((byte[]) args[0], (Integer) args[1], (Integer) args[2], (byte[]) args[3]);
        }

    }
    
    /**
     * pubkey is an output structure filled in by ReadRsaPubKey for the key file named by fid.
     */
    public int readRsaPubkey(byte[] fid, XDJA_RSA_PUBKEY pubkey) {
        return new ReadRSAPubkeyRunnable().run(fid, pubkey);
    }
    
    private class ReadRSAPubkeyRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.ReadRsaPubKey((byte[]) args[0], (XDJA_RSA_PUBKEY)args[1]);
        }

    }
    
    private class WriteRSAPubkeyRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.WriteRsaPubKey((byte[]) args[0], (XDJA_RSA_PUBKEY)args[1]);
        }

    }

    public int writeRsaPubkey(byte[] fid,  XDJA_RSA_PUBKEY pubkey) {
        return new WriteRSAPubkeyRunnable().run(fid, pubkey);
    }
    
    private class WriteCertRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.WriteCert((byte[]) args[0], (byte[]) args[1], (Integer) args[2]);
        }
        
    }
    
    public int writeCert(byte[] fid, byte[] cert, int len) {
        return new WriteCertRunnable().run(fid, cert, len);
    }

    private class GenerateRSAPairRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.GenRSAKeyPair((Integer)args[0], (byte[]) args[1], (byte[]) args[2]);
        }
        
    }
    /**
     * bits is boxed to args[0]; the two file ids name where the card stores the public and private
     * halves.
     */
    public int genRsaKeyPair(int bits, byte[] pubfid, byte[] prifid) {
        return new GenerateRSAPairRunnable().run(bits, pubfid,prifid);
    }
    
    private class RsaPubkeyCalcRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.RSAPubKeyCalc((byte[]) args[0], (Integer)args[1], (byte[]) args[2], (Integer)args[3], (byte[]) args[4], (int[])args[5]);
        }
        
    }
    /**
     * outlen is a one-element array, so the card can report the result length back through it.
     */
    public int rsaPubkeyCalc(byte[] fid, int bits, byte[] datain, int inlen, byte[] out, int[] outlen) {
        return new RsaPubkeyCalcRunnable().run(fid, bits, datain ,inlen, out, outlen);
    }
    
    private class RsaSignRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.RSASign((byte[]) args[0], (Integer)args[1], (Integer)args[2] , (byte[]) args[3],  (Integer)args[4] , (byte[]) args[5],(int[]) args[6]);
        }
    }

    /**
     * The signature length comes back through the one-element signlen array, while rsaSignVerify
     * takes its length as a plain int input.
     */
    public int rsaSign(byte[] fid, int bits, int datatype, byte[] datain, int inlen, byte[] sign, int[] signlen) {
        return new RsaSignRunnable().run(fid, bits, datatype, datain, inlen, sign, signlen);
    }
    private class  RsaSignVerifyRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.RSASignVerify((byte[]) args[0], (Integer)args[1], (Integer)args[2],(byte[]) args[3],(Integer)args[4] , (byte[]) args[5], (Integer)args[6]);
        }
    }
    public int rsaSignVerify(byte[] id, int bits, int datatype, byte[] datain, int inlen, byte[] sign, int signlen) {
        return new RsaSignVerifyRunnable().run(id, bits, datatype, datain, inlen, sign, signlen);
    }
    
    private class SetSM2ParamRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.SetSM2Param((XDJA_SM2_PARAM)args[0]);
        }
    }

    /**
     * Passes the structure straight to SetSM2Param; getSM2Param reads the card's values back into
     * the same type.
     */
    public int setSM2Param(XDJA_SM2_PARAM sm2_param) {
        return new SetSM2ParamRunnable().run(sm2_param);
    }
    
    private class SetSM2IdRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.SetSM2Id((byte[])args[0], (Integer) args[1]);
        }
    }
    public int setSM2Id(byte[] id, int len) {
        return new SetSM2IdRunnable().run(id, len);
    }
    
    private class  GenSM2KeypairRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            return coverCard.GenSM2KeyPair((byte[]) args[0], (byte[])args[1]);
        }
        
    }
    
    /**
     * pubfid and prifid are forwarded to GenSM2KeyPair in that order; readSM2Pubkey can then read
     * the public half back from pubfid.
     */
    public int genSM2Keypair(byte[] pubfid, byte[] prifid) {
        return new GenSM2KeypairRunnable().run(pubfid, prifid);
    }
    
    private class  ReadSM2PubkeyRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.ReadSm2PubKey((byte[]) args[0], (XDJA_SM2_PUBKEY) args[1]);
        }
        
    }
    public int readSM2Pubkey(byte[] fid, XDJA_SM2_PUBKEY pubkey) {
        return new ReadSM2PubkeyRunnable().run(fid, pubkey);
    }
    
    private class  SM2EncryptRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.SM2Encrypt((byte[]) args[0], (byte[]) args[1], (Integer) args[2], (byte[]) args[3], (int[])args[4]);
        }
        
    }
    /**
     * out must be provided by the caller; outlen[0] receives the ciphertext length from the card.
     */
    public int sm2Encrypt(byte[] id, byte[] data, int len, byte[] out, int[] outlen) {
        return new SM2EncryptRunnable().run(id, data, len, out, outlen);
    }
    
    private class  SM2DecryptRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.SM2Decrypt((byte[]) args[0], (byte[]) args[1], (Integer)args[2], (byte[]) args[3], (int[])args[4]);
        }
       
    }
    /**
     * Mirrors sm2Encrypt: dataout is a caller buffer and outlen[0] returns the plaintext length.
     */
    public int sm2Decrypt(byte[] id, byte[] datain, int inlen, byte[] dataout, int[] outlen) {
       return new SM2DecryptRunnable().run(id, datain, inlen, dataout, outlen);
    }
    
    private class UnlockPinRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return  0;
        }
            
    }
    public int unlockPIN(int pukid, byte[] puk, int puklen, byte[] pin, int pinlen) {
       return new UnlockPinRunnable().run(pukid, puk, puklen, pin, pinlen);
    }
    
    private class WriteSM2PubkeyRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.WriteSm2PubKey((byte[]) args[0], (XDJA_SM2_PUBKEY) args[1]);
        }
         
    }
    /**
     * fid names the target file and pubkey supplies the key written there.
     */
    public  int writeSM2Pubkey(byte[] fid, XDJA_SM2_PUBKEY pubkey) {
        return new WriteSM2PubkeyRunnable().run(fid, pubkey);
    }
    
    private class SM2SignVerifyRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            return coverCard.SM2SignVerify((byte[]) args[0], (Integer)args[1], (byte[]) args[2], (Integer) args[3], (byte[]) args[4], (Integer) args[5]);
        }
        
    }

    /**
     * All lengths here are plain int inputs because the call only checks a signature and returns
     * nothing through its arguments.
     */
    public int sm2SignVerify(byte[] pubfid, int datatype, byte[] datain, int inlen, byte[] sign, int signlen) {
        return new  SM2SignVerifyRunnable().run(pubfid, datatype, datain, inlen, sign, signlen);
    }
    
    private class ReadCertRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            byte[] fid = (byte[]) args[0];
            byte[] cert = (byte[]) args[1];
            int len[] = (int[]) args[2];
            return coverCard.ReadCert(fid, cert, len);
        }
    }

    private class VerifyPINRunnable extends CoverCardRunnable {
        @Override
        protected int doRun(Object... args) {
            // The role comes from args[0], which is whatever value the public verifyPIN places
            // first in its run call.
            int role = (Integer) args[0];
            byte[] pin = (byte[]) args[1];
            int len = (Integer) args[2];
            return coverCard.VerifyPIN(role, pin, len);
        }
    }

    private class RSAPrikeyCalcRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            byte[] fid = (byte[]) args[0];            // 私钥文件名
            int bits = (Integer) args[1];    // 密钥的位数
            byte inputData[] = (byte[]) args[2];    // 输入数据
            int inputDataSize = (Integer) args[3];   // 输入数据大小
            byte outputData[] = (byte[]) args[4];    // 输出数据
            // One-element array through which the card reports the output length.
            int outputDataSize[] = (int[]) args[5];   // 输出数据大小
            return coverCard.RSAPriKeyCalc(fid, bits, inputData, inputDataSize, outputData, outputDataSize);
        }
    }

    private class SM2SignRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            byte[] pubFid = (byte[]) args[0];           // 公钥文件ID
            byte[] priFid = (byte[]) args[1];           // 私钥文件ID
            int isHashed = (Integer) args[2];
            byte[] dataIn = (byte[]) args[3];           // 待签名的数据
            int inLen = (Integer) args[4];              // 待签名的数据长度
            byte[] signData = (byte[]) args[5];         // 签名数据
            int[] signDataLen = (int[]) args[6];

            // The flag is inverted before it reaches the card: isHashed 0 is passed as 1, and any
            // other value is passed as 0. Example: a caller passing 1 sends 0 to SM2Sign.
            return coverCard.SM2Sign(pubFid, priFid, (isHashed == 0) ? 1 : 0,
                    dataIn, inLen, signData, signDataLen);
        }
    }

    private class  ReadFileRunnable extends CoverCardRunnable{

        @Override
        protected int doRun(Object... args) {
            byte[] fid = (byte[]) args[0];
            int pos = (Integer) args[1];
            int len = (Integer) args[2];
            byte[] outData = (byte[]) args[3];
            return coverCard.ReadFile(fid, pos, len, outData);
        }
        
    }
    
    private class GetSM2ParamRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            XDJA_SM2_PARAM  sm2Param = (XDJA_SM2_PARAM)args[0];
            return coverCard.GetSM2Param(sm2Param);
        }
    }
    
    private  class GetSM2IDRunnable extends CoverCardRunnable {

        @Override
        protected int doRun(Object... args) {
            byte[] sm2id = (byte[])args[0];
            int[] len = (int[]) args[1];
            return coverCard.GetSM2Id(sm2id, len);
        }
    }
    
    int rcvSimReadyEventCount = 0;

   

    @Override
    public void onSimStateChanged(int preState, int curState) {
        Log.e(THIS_FILE, "Current sim state " + curState);
        switch(curState) {
        case TelephonyManager.SIM_STATE_ABSENT:
        case TelephonyManager.SIM_STATE_UNKNOWN:
        case TelephonyManager.SIM_STATE_NOT_READY:
            // The cache is updated before the READY check, so the new SIM state is recorded even
            // when no teardown follows.
            simState = curState;
            if(state != CardState.READY ) {
                return;
            }
            KeyDevInfo keyDevInfo = new KeyDevInfo();
            int ret = KeyWrapper.getInstance().getDevInfo(KeyWrapper.currentIndex, keyDevInfo);
            // Teardown happens only when the current key device reports the cover-card driver;
            // state is checked again after the KeyWrapper query, so a card that left READY
            // meanwhile is left alone.
            if(ret != StatusCode.SUCCESS || !keyDevInfo.getDriver().equals(KeyWrapper.COVER_KEY_DRIVER_NAME) || state != CardState.READY) {
                return;
            }
            destroy();
            // 如果TUN客户端存在，退出TUN客户端
            if (Function.isPackageExist_v2(MyApplication.myApplication, "com.ralvalor.safeclient.tun")) {
                Intent intent = new Intent();
                intent.setAction("com.ralvalor.safeclient.EXIT_TUN_CLIENT");
                intent.putExtra("reason", "sim out");
                MyApplication.myApplication.sendBroadcast(intent);
            }

            // The alert and VPN stop run through the application handler, then exitApp runs on a
            // new Timer thread 2000 ms later.
            MyApplication.myApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AlertUtil.popSystemAlert(MyApplication.myApplication,
                            MyApplication.myApplication.getString(R.string.safe_client),
                            MyApplication.myApplication.getString(R.string.detect_sim_change), null, false);
                    // 关闭VPN
                    Function.stopVPN(MyApplication.myApplication);

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Function.exitApp(MyApplication.myApplication);
                        }
                    }, 2000);
                }
            });
            break;
        case TelephonyManager.SIM_STATE_READY:
            Log.d(THIS_FILE, "Current sim state " + curState);
            simState = curState;
            // Cancelling noSimTimer keeps its 10-second timeout from marking the pending init
            // INVALID now that the SIM is ready.
            if (noSimTimer != null) {
                noSimTimer.purge();
                noSimTimer.cancel();
                noSimTimer = null;
            }

            if (hasPendingInit) {
                hasPendingInit = false;
                MyApplication.myApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The state check skips opening the service when destroy or the timeout
                        // already ended this init attempt before the posted task ran.
                        if (state== CardState.INITIALIZING) {
                            Log.e(THIS_FILE, "Sim ready now. Start to call cover card init");
                            coverCard = new TMCAPI();
                            coverCard.OpenSEService(MyApplication.myApplication, getInstance());
                        }
                    }
                });
            }else if(KeyWrapper.getInstance().isKeyError()) {
                // With no pending init, a key error reported by KeyWrapper is handled by
                // rebuilding the key module on the main thread: sysDestroy first, then
                // initKeyModule(true).
                Function.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        KeyWrapper.getInstance().sysDestroy();
                        Function.initKeyModule(true);
                    }
                 });
            }
            break;
        default:
            break;
        }
    }
    
     /**
      * Replaces coverCard with a new TMCAPI and passes the singleton as callback, so the outcome
      * arrives later through isSupported rather than as a return value.
      */
     private void openService() {
         Log.e(THIS_FILE, "Start to call cover card init");
         coverCard = new TMCAPI();
         coverCard.SetLogFlag(false);
         coverCard.OpenSEService(MyApplication.myApplication, getInstance());
     }
    
    

    /**
     * Set when init finds no ready SIM; its 10-second task marks the card INVALID with
     * SIM_NOT_VALID unless SIM_STATE_READY cancels it first.
     */
    private Timer noSimTimer = null;
    /**
     * Set when init opens the service; its 20-second task marks the card INVALID with INIT_FAILED
     * unless isSupported cancels it first.
     */
    private Timer openServiceTimer = null;
    /**
     * Returns SUCCESS whenever the application exists, even though it only schedules work; the
     * real outcome shows up later through state, listeners and lastErrCode. A call while
     * INITIALIZING or READY only logs.
     */
    @RequiresApi(api = 21)
    public  int init() {
        MyApplication application = MyApplication.myApplication;

        Log.e(THIS_FILE, "Get into cover card init");
        if (application == null) {
            Log.e(THIS_FILE, "Application NOT initialized!");
            return StatusCode.APP_NOT_INITIALIZED;
        }

        if (state != CardState.INITIALIZING && state != CardState.READY) {
            // 检查SIM卡状态
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            boolean simReady = true;
            // This local hides the static simState, so the cached field keeps whatever value it
            // had before.
            int simState = tm.getSimState();
            if (simState != TelephonyManager.SIM_STATE_READY) {
                Log.d(THIS_FILE, "SIM init state = " + simState);
                simReady = false;
            }

            if (simReady) {
                // Stops a timer left over from an earlier SIM-less attempt so it cannot mark this
                // new attempt INVALID.
                if (hasPendingInit && noSimTimer != null) {
                    noSimTimer.purge();
                    noSimTimer.cancel();
                }
                // Because openService is posted, a call to init on the handler's own thread sets
                // state to INITIALIZING below before the service is opened.
                application.getHandler().post (new Runnable() {
                    @Override
                    public void run() {
                        openService();
                    }
                });
                // 增加一个用于调用OpenSEService的定时器，20秒超时
                if (openServiceTimer != null) {
                    openServiceTimer.purge();
                    openServiceTimer.cancel();
                }

                // Any earlier timeout was cancelled just above, so only this 20000 ms task can
                // fail this attempt, unless isSupported cancels it first.
                openServiceTimer = new Timer();
                openServiceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        lastErrCode = StatusCode.INIT_FAILED;
                        setCardState(CardState.INVALID);
                    }
                }, 20000);
            } else {
                // The open is deferred to onSimStateChanged; if SIM_STATE_READY does not arrive
                // within 10000 ms, the timer task ends the attempt.
                hasPendingInit = true;
                if (noSimTimer != null) {
                    noSimTimer.purge();
                    noSimTimer.cancel();
                }
                noSimTimer = new Timer();
                noSimTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        hasPendingInit = false;
                        lastErrCode = StatusCode.SIM_NOT_VALID;
                        setCardState(CardState.INVALID);
                    }
                }, 10000);
            }

            // Both branches end here, so card operations called from the main thread during init
            // return INIT_IN_PROGRESS. When a timeout fires from INITIALIZING, listeners see NULL
            // and then INVALID, and lastErrCode holds the timer's code.
            lastErrCode = StatusCode.INIT_IN_PROGRESS;
            setCardState(CardState.INITIALIZING);
        } else {
            Log.d(THIS_FILE, "Cover card is init in porgess.");
        }
        return StatusCode.SUCCESS;
    }

    /**
     * CloseSEService is called only when READY; an open still in progress just loses its object,
     * and a later isSupported callback finds coverCard null and returns.
     */
    public void destroy() {
        Log.d(THIS_FILE, "Destroy cover card factory");

        if(state == CardState.READY && coverCard!=null) {
            coverCard.CloseSEService();
        }
        hasPendingInit = false;
        // State goes to NULL before coverCard is cleared, so a retry loop that rechecks state sees
        // it is no longer READY before it could reach the null object.
        setCardState(CardState.NULL);
        coverCard = null;
    }

    public int getCardID(byte[] cardId, int[] len) {
        return new GetCardIDRunnable().run(cardId, len);
    }

    /**
     * fid must hold at least two bytes for the log line. A negative len[0] after the call is reset
     * to 0 and turns the result into -20, even when the card call returned 0; a state-gate return
     * leaves len[0] as the caller passed it, so a negative input value also yields -20.
     */
    public int readCert(byte[] fid, byte[] cert, int[] len) {
        Log.d(THIS_FILE, "Read cert fid = " + fid[0] + "," + fid[1]);
        int ret = new ReadCertRunnable().run(fid, cert, len);
        Log.e(THIS_FILE, "Cover card read cert return " + ret + "cert len " + len[0]);
        if (len[0] < 0) {
            len[0] = 0;
            ret = -20;
        }
        return ret;
    }

    /**
     * The PIN and its length are forwarded to VerifyPINRunnable, with the constant 1 placed in the
     * role position.
     */
    public int verifyPIN(int role, byte[] pin, int len) {
        return new VerifyPINRunnable().run(1, pin, len);
    }

    public int RSAPrikeyCalc(byte[] fid, int bits, byte[] data, int size, byte[] out, int[] outSize) {
        return new RSAPrikeyCalcRunnable().run(fid, bits, data, size, out, outSize);
    }

    /**
     * isHashed is forwarded as given; SM2SignRunnable inverts it before calling the card.
     */
    public int SM2Sign(byte[] pubFid, byte[] priFid,  int isHashed, byte[] dataIn, int inLen,
    byte[] signData, int[] signLen) {
        return new SM2SignRunnable().run(pubFid, priFid, isHashed, dataIn, inLen, signData, signLen);
    }

    /**
     * dataout must be provided by the caller and receives len bytes read from offset pos of file
     * fid.
     */
    public int readFile(byte[] fid, int pos, int len, byte[] dataout) {
        return new ReadFileRunnable().run(fid, pos, len, dataout);
    }

    /**
     * The six parameter fields are logged even when ret is non-zero, in which case they show
     * whatever the structure held before the call.
     */
    public int getSM2Param(XDJA_SM2_PARAM sm2Param) {
        int ret = new GetSM2ParamRunnable().run(sm2Param);
        Log.d(THIS_FILE, "SM2 Parma p " +HexString.dump(sm2Param.p));
        Log.d(THIS_FILE, "SM2 Parma a " +HexString.dump(sm2Param.a));
        Log.d(THIS_FILE, "SM2 Parma b " +HexString.dump(sm2Param.b));
        Log.d(THIS_FILE, "SM2 Parma n " +HexString.dump(sm2Param.n));
        Log.d(THIS_FILE, "SM2 Parma x " +HexString.dump(sm2Param.x));
        Log.d(THIS_FILE, "SM2 Parma y " +HexString.dump(sm2Param.y));
        return ret;
    }
    
    /**
     * len is a one-element array through which the card reports the ID length.
     */
    public int getSM2ID(byte[] id, int[] len) {
        return new GetSM2IDRunnable().run(id, len);
    }
    
    /**
     * Returns true only when GetDevInfo returns 0 through run, so a card in NULL or INVALID state,
     * still initializing on the main thread, or failing the call all report false.
     */
    public boolean checkDevice() {
        boolean ret = false;
        XDJA_DEVINFO xdja_devinfo = new XDJA_DEVINFO();
        int res = new GetDevInfoRunnable().run(xdja_devinfo);
        if(res == 0) {
            ret = true;
        }
        return  ret;
        
    }

   

}
