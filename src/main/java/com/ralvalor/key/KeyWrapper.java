/*
 * Drives a native cryptographic-device layer through one lazily created singleton. initDeviceAuto
 * stores a device-type bit mask and a selector, then posts a message to a private handler thread.
 * That thread runs initKeySystem: native init, device enumeration, selection, then getting and
 * opening a handle, with each state change sent to KeyModuleStateListeners. Public crypto calls go
 * through KeyRunnable, which checks the volatile state and either returns a StatusCode, waits for
 * initialization, or calls a native method with the currentKey handle. SD card events tear down
 * and rebuild the module or refresh the device, and hot-plug listeners are kept in a separate
 * list.
 */
package com.ralvalor.key;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.key.covercard.CoverCardWrapper;
import com.ralvalor.key.koal.KoalCfg;
import com.ralvalor.key.longmai.LongmaiCfg;
import com.ralvalor.key.xdjakey.XdjaKeyCfg;
import com.ralvalor.key.zhongfu.ZhongfuCfg;
import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.event.EventManager;
import com.ralvalor.safeclient.event.SDCardStateChangeListener;
import com.ralvalor.safeclient.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyWrapper implements SDCardStateChangeListener {
    /**
     * Each constant is a distinct bit, so several can be combined into the keyFlag given to
     * sysInit, e.g. XDJA_KEY | COVER_KEY = 1 | 4 = 5. Membership is tested as (flag & X) == X.
     */
    public static final int        XDJA_KEY        = 1;
    public static final int        ZHONGFU_KEY     = 1 << 1;
    public static final int        COVER_KEY       = 1 << 2;
    public static final int        CHIP_MANAGER_KEY= 1 << 3;
    public static final int        CONTENT_PROVIDER_KEY= 1 << 4;
    public static final int        LONGMAI_KEY     = 1 << 5;
    public static final int        SANWEI_KEY      = 1 << 6;
    public static final int        KOAL_KEY        = 1 << 7;

    /**
     * Sequential codes compared with KeyDevInfo.getType(), not bits, so they cannot be combined
     * the way the driver flags above can.
     */
    public static final int  KEY_TYPE_CHIP          = 0;
    public static final int  KEY_TYPE_TF            = 1;
    public static final int  KEY_TYPE_USBKEY        = 2;
    public static final int  KEY_TYPE_SIM           = 3;
    public static final int  KEY_TYPE_SOFT          = 4;
    public static final int  KEY_TYPE_BLUETOOTH     = 5;

    /**
     * Compared with KeyDevInfo.getDriver() in buildTypeComment and in the SD card handler.
     * SANWEI_DRIVER_NAME has no case in buildTypeComment and falls to its default.
     */
    public static final String COVER_KEY_DRIVER_NAME = "cover_card";
    public static final String XDJA_KEY_DRIVER_NAME = "xdja_key";
    public static final String CHIP_MANAGER_DRIVER_NAME = "chip_manager";
    public static final String PROVIDER_DRIVER_NAME = "content_provider";
    public static final String LONGMAI_DRIVER_NAME  = "longmai_key";
    public static final String SANWEI_DRIVER_NAME   = "sanwei_key";
    public static final String KOAL_DRIVER_NAME     = "koal_key";

    private static final String THIS_FILE = "KeyWrapper";

    /**
     * Set by the selector in initKeySystem, where -1 means no device was chosen. The SD card
     * handler reads it to find the device in use.
     */
    public static int currentIndex = -1;
    /**
     * Rewritten only when getDevInfo succeeds for the selected index, so after a failed lookup it
     * keeps the earlier text.
     */
    public static String currentKeyTypeComment = null;
    /**
     * Native handle filled in by getKeyInstance, and every KeyRunnable subclass passes it to its
     * native call. It stays 0 until the first successful getKeyInstance.
     */
    public static long currentKey = 0;
    /**
     * Mask saved by initDeviceAuto. initKeySystem passes it to sysInit, and onSDCardStateChanged
     * tests bits in it.
     */
    private int currentKeyFlag = 0;
    /**
     * Volatile because it is written on the key thread or the main thread while KeyRunnable.run
     * polls it from caller threads.
     */
    private volatile int state = 0;

    public int getState() {
        return state;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////// 热插拔监听
    private ArrayList<KeyChangedListener> keyChangedListenerArrayList = new ArrayList<>();
    /**
     * contains uses equals, so registering the same listener twice keeps a single entry. The lock
     * is the instance monitor, which the notify methods share.
     */
    public synchronized void registerKeyListener(KeyChangedListener keyListener) {
        if (!keyChangedListenerArrayList.contains(keyListener)) {
            keyChangedListenerArrayList.add(keyListener);
        }
    }

    public synchronized void unregisterKeyListener(KeyChangedListener keyListener) {
        keyChangedListenerArrayList.remove(keyListener);
    }

    /**
     * Listeners are called in registration order on the calling thread while the instance lock is
     * held.
     */
    public synchronized void notifyKeyAdded(int type, String cardId) {
        if (keyChangedListenerArrayList.isEmpty()) return;
        for (KeyChangedListener l : keyChangedListenerArrayList) {
            l.onKeyAdded(type, cardId);
        }
    }

    public synchronized void notifyKeyRemoved(int type, String cardId) {
        if (keyChangedListenerArrayList.isEmpty()) return;
        for (KeyChangedListener l : keyChangedListenerArrayList) {
            l.onKeyRemoved(type, cardId);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////// key系统状态
    public static class StatusCode {
        /**
         * 0 and 1000–1003 are wrapper-level codes. Any other code is treated as a native error and
         * its text comes from keyGetError.
         */
        public static final int SUCCESS                            = 0;
        /**
         * 无可用的key
         */
        public static final int NO_VALID_KEY                       = 1000;
        /**
         * 密码模块未初始化
         */
        public static final int NOT_INITIALIZED                    = 1001;
        /**
         * 密码模块初始化失败
         */
        public static final int INIT_FAILED                        = 1002;

        public static final int INIT_IN_PROGRESS                   = 1003;

        /**
         * Fixed texts cover the wrapper codes. For any other value, e.g. a nonzero native return,
         * the text is taken from the native keyGetError through the singleton.
         */
        public static String getComment(final int code) {
            String comment = "";
            switch (code) {
                case SUCCESS:
                    comment = "成功";
                    break;
                case NO_VALID_KEY:
                    comment = "无可用的加密卡";
                    break;
                case NOT_INITIALIZED:
                    comment = "卡模块未初始化";
                    break;
                case INIT_FAILED:
                    comment = "初始化卡模块失败";
                    break;
                case INIT_IN_PROGRESS:
                    comment = "正在检测系统中的加密设备...";
                    break;
                default:
                    comment = KeyWrapper.getInstance().keyGetError(code);
                    break;
            }
            return comment;
        }
    }

    /**
     * Lifecycle values stored in the state field. getComment gives log text, and an unknown value
     * yields the fallback string.
     */
    public static class State {
        public static final int NULL = 0;
        public static final int INITIALIZING = 1;
        public static final int READY = 2;
        public static final int NO_KEY = 3;
        public static final int INIT_KEY_FAILED = 4;

        public static String getComment(int state) {
            switch (state) {
                case NULL:
                    return "NULL";
                case INITIALIZING:
                    return "INITIALIZING";
                case READY:
                    return "READY";
                case NO_KEY:
                    return "NO KEY";
                case INIT_KEY_FAILED:
                    return "INIT_KEY_FAILED";
            }
            return "UNKONW STATE";
        }
    }

    /**
     * True only for the two failure states. NULL and INITIALIZING count as not-yet-ready, not as
     * errors.
     */
    public boolean isKeyError() {
        return (state == State.INIT_KEY_FAILED) || (state == State.NO_KEY);
    }

    /**
     * Set by onSDCardStateChanged during INITIALIZING. It is cleared by READY or by the one state
     * it drops in setState.
     */
    private boolean hasPendingReinit = false;

    /**
     * READY clears the flag first, so a later failure is reported normally. That clearing happens
     * even when the READY itself is then stored.
     */
    public void setState(int state) {
        if (state == State.READY) {
            hasPendingReinit = false;
        }
        if (state != State.INITIALIZING && state != State.READY) {
            // After an SD card change forces a reinit, exactly one following non-INITIALIZING,
            // non-READY state is dropped, both from the state field and from listeners, and the
            // flag is then cleared; a READY before it clears the flag too, so the reinit's own
            // failure is not dropped. INITIALIZING and READY always pass through.
            if (hasPendingReinit) {  //如果TF卡改变，则不通知 密码模块未ready 消息
                hasPendingReinit = false;
                return;
            }
        }
        // The field is written before listeners run, so a listener that calls getState() sees the
        // new value.
        this.state = state;
        // Iterating the copy-on-write list walks a snapshot, so listeners added or removed during
        // a callback do not change this round.
        for (KeyModuleStateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onSDCardStateChanged(final int sdstate) {
        // sdstate is compared with the SDCARD_MOUNTED and SDCARD_EJECT constants used here.
        Log.e(THIS_FILE, "Detect sd card state changed, state = " + sdstate + " current key system state " + this.state);
        // For SDCARD_MOUNTED the module is torn down and reinitialised on the main thread. While
        // INITIALIZING this happens only with the XDJA_KEY bit set; without that bit nothing is
        // done.
        if (sdstate == SDCARD_MOUNTED) {
            switch (this.state) {
                case State.INITIALIZING:
                    if ((currentKeyFlag & XDJA_KEY) == XDJA_KEY) {
                        // If the application reports no device path and Function.hasXdjaChip() is
                        // false, the init under way is left alone.
                        if (TextUtils.isEmpty(MyApplication.myApplication.getDevPath()) && !Function.hasXdjaChip()) {
                            break;
                        }

                        // When the COVER_KEY bit is also set, the cover card wrapper is destroyed
                        // at once on this thread, before the posted reinit runs.
                        if ((currentKeyFlag & COVER_KEY) == COVER_KEY) {
                            CoverCardWrapper.getInstance().destroy();
                        }
                        // Set before the reinit is posted, so a failure of the init under way,
                        // which the reinit replaces, is hidden from listeners.
                        hasPendingReinit = true;
                        // The runnable runs later on the main thread, so sysDestroy and the new
                        // init happen after this method returns.
                        Function.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                sysDestroy();
                                Function.initKeyModule(true);
                            }
                        });
                    }
                    break;
                // Any other state, including READY, NULL and the failure states, always
                // reinitialises. hasPendingReinit is not set here, so a failure of this reinit
                // reaches listeners.
                default:
                    Function.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            sysDestroy();
                            Function.initKeyModule(true);
                        }
                    });
            }
        } else {
            // Events other than mounting are acted on only when a device was selected earlier.
            if (currentIndex != -1) {
                KeyDevInfo keyDevInfo = new KeyDevInfo();
                // A nonzero return from getDevInfo ends the handling after logging, and nothing is
                // refreshed.
                int ret = KeyWrapper.getInstance().getDevInfo(currentIndex, keyDevInfo);
                if (ret != 0) {
                    Log.e(THIS_FILE, "Get key dev info failed. ret " + ret);
                    return;
                }

                // Only a TF-type device served by the xdja_key driver is affected, and only
                // SDCARD_EJECT leads to refreshDevice. Other devices and states are ignored.
                if (keyDevInfo.getType() == KEY_TYPE_TF && keyDevInfo.getDriver().equals(XDJA_KEY_DRIVER_NAME)) {//当前使用TF卡。
                    if (sdstate == SDCARD_EJECT) {
                        refreshDevice();
                    }
                }
            }
        }
    }

    /**
     * 默认选择第一个key
     */
    private KeySelector keySelector = new KeySelector() {
        // Returns index 0 for any non-empty list, e.g. three devices give 0, and -1 for an empty
        // list, which initKeySystem turns into NO_KEY.
        @Override
        public int select(ArrayList<KeyDevInfo> keyDevInfoArrayList) {
            if (keyDevInfoArrayList.size() > 0) {
                Log.d(THIS_FILE, "Default selector select first device.");
                return 0;
            }
            Log.e(THIS_FILE, "No key deivce in system.");
            return -1;
        }
    };

    /**
     * Field initializers run before this body, so handlerThread already exists. Starting it here
     * binds MyHandler to the key_thread looper, and init messages run one at a time off the main
     * thread.
     */
    private KeyWrapper() {
        handlerThread.start();
        myHandler = new MyHandler(handlerThread.getLooper());
    }

    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * When the properties config reports hasXdjaKey() == 1, the singleton is removed and then
         * re-added as an SD card listener. A repeated init message therefore re-registers it
         * instead of adding a second entry, provided remove matches the earlier add.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_DEVICE_AUTO:
                    if (MyApplication.myApplication.propertiesConfig.hasXdjaKey() == 1) {
                        EventManager.getInstance().removeSDCardStateChangedListener(instance);
                        EventManager.getInstance().addSDCardStateChangedListener(instance);
                    }
                    initKeySystem();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copy-on-write so that add or remove from other threads can happen while setState iterates
     * without disturbing that iteration.
     */
    private List<KeyModuleStateListener> listeners = new CopyOnWriteArrayList<KeyModuleStateListener>();
    /**
     * Created by the first getInstance call.
     */
    private static KeyWrapper instance = null;

    public boolean addKeyModuleStateListener(KeyModuleStateListener listener) {
        return listeners.add(listener);
    }

    public boolean removeKeyModuleStateListener(KeyModuleStateListener listener) {
        return listeners.remove(listener);
    }

    /**
     * 初始化密码模块。内部实现。
     */
    private int initKeySystem() {
        // INITIALIZING is published first, so worker-thread callers in KeyRunnable.run start
        // waiting instead of failing.
        setState(State.INITIALIZING);

        // A nonzero native init code is returned as is after the state becomes INIT_KEY_FAILED.
        int ret = sysInit(currentKeyFlag);
        if (ret != 0) {
            Log.e(THIS_FILE, "Key sys init error. ret " + ret);
            setState(State.INIT_KEY_FAILED);
            return ret;
        }

        ArrayList<KeyDevInfo> keyList = new ArrayList<KeyDevInfo>();
        int devCnt = KeyWrapper.getInstance().getDevCount();
        Log.d(THIS_FILE, "Total " + devCnt + " device in system.");
        if (devCnt > 0) {
            // The first failing getDevInfo stops the loop. For example, with devCnt 3 and device 1
            // failing, the list holds only device 0. Because entries are contiguous, add(i, …)
            // appends.
            for (int i = 0; i < devCnt; i++) {
                KeyDevInfo keyDevInfo = new KeyDevInfo();
                ret = KeyWrapper.getInstance().getDevInfo(i, keyDevInfo);
                if (ret != 0) {
                    Log.e(THIS_FILE, "Get device " + i + " info failed.");
                    break;
                }
                Log.d(THIS_FILE, "Device " + i + " : " + keyDevInfo);
                keyList.add(i, keyDevInfo);
            }
        }
        // The selector sees only the successfully read devices, so the list can be shorter than
        // devCnt.
        currentIndex = getKeySelector().select(keyList);
        KeyDevInfo keyDevInfo = new KeyDevInfo();
        ret = KeyWrapper.getInstance().getDevInfo(currentIndex, keyDevInfo);
        if (ret == 0) {
            currentKeyTypeComment = buildTypeComment(keyDevInfo.getDriver(), keyDevInfo.getType());
        }
        Log.d(THIS_FILE, "Selected key index = " + currentIndex);
        // A -1 from the selector makes NO_KEY the state and -1 the return value, before any handle
        // is requested.
        if (currentIndex == -1) {
            Log.e(THIS_FILE, "Select return -1 not valid.");
            setState(State.NO_KEY);
            return -1;
        }
        setCurrentDevIndex(currentIndex);

        // One-element array used as an out parameter that the native getKeyInstance writes the
        // handle into.
        long handle[] = new long[1];
        ret = getKeyInstance(currentIndex, handle);
        if (ret != 0) {
            Log.e(THIS_FILE, "Get key instance " + currentIndex + " failed.");
            setState(State.INIT_KEY_FAILED);
            return ret;
        }
        // The handle is stored before keyOpen. If opening fails, the state INIT_KEY_FAILED still
        // stops KeyRunnable from using it.
        currentKey = handle[0];
        ret = keyOpen(currentKey);
        if (ret != 0) {
            Log.e(THIS_FILE, "Open key instance " + currentIndex + " failed.");
            setState(State.INIT_KEY_FAILED);
        } else {
            Log.d(THIS_FILE, "Init key module success. State READY!");
            setState(State.READY);
        }
        return ret;
    }

    private Context context = null;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The first call builds the instance, which starts the key thread, and binds it to the
     * application context.
     */
    public static KeyWrapper getInstance() {
        if (instance == null) {
            instance = new KeyWrapper();
            instance.setContext(MyApplication.myApplication);
        }
        return instance;
    }

    /**
     * Maps a driver name and device type to a string resource. For example, chip_manager with
     * KEY_TYPE_SIM (3) gives the cover key text, and xdja_key with a type other than TF or CHIP
     * gives an empty string. Any unlisted driver gives the unknown-device text. A null driver
     * throws NullPointerException from the string switch, and context must be set first.
     */
    public String buildTypeComment(final String driver, final int type) {
        StringBuffer sb = new StringBuffer();
        switch (driver) {
            case COVER_KEY_DRIVER_NAME:
                sb.append(context.getString(R.string.xdja_coverkey));
                break;
            case XDJA_KEY_DRIVER_NAME:
                if (type == KEY_TYPE_TF) {
                    sb.append(context.getString(R.string.xdja_tf));
                } else if (type == KEY_TYPE_CHIP) {
                    sb.append(context.getString(R.string.xdja_chip));
                }
                break;
            case CHIP_MANAGER_DRIVER_NAME:
                if (type == KEY_TYPE_TF) {
                    sb.append(context.getString(R.string.xdja_tf));
                } else if (type == KEY_TYPE_CHIP) {
                    sb.append(context.getString(R.string.xdja_chip));
                } else if (type == KEY_TYPE_SIM) {
                    sb.append(context.getString(R.string.xdja_coverkey));
                } else  {
                    sb.append(context.getString(R.string.chip_manager));
                }
                break;
            case PROVIDER_DRIVER_NAME:
                sb.append(context.getString(R.string.forward_client));
                break;
            case LONGMAI_DRIVER_NAME:
                sb.append(context.getString(R.string.longmai_card));
                break;
            case KOAL_DRIVER_NAME:
                sb.append(context.getString(R.string.koal_card));
                break;
            default:
                sb.append(context.getString(R.string.unkown_device));
                break;
        }
        return sb.toString();
    }

    /**
     * 密码模块配置接口。
     */

    public native int configXdjaKey(XdjaKeyCfg cfg);
    public native int configZhongfuKey(ZhongfuCfg cfg);
    public native int configLongmaiKey(LongmaiCfg cfg);
    public native int configKoalKey(KoalCfg cfg);

    /**********************************************************************************************************************
     * 密码模块的函数定义。
     *********************************************************************************************************************/
    public native int sysInit(int keyFlag);
    /**
     * Called by the SD card handler when the TF device is ejected. sysDestroy runs before each
     * reinit there.
     */
    public native int refreshDevice();
    public native int sysDestroy();
    /*
     * 获取加密设备数量。
     */
    public native int getDevCount();
    /**
     * 获取加密设备信息。
     */
    public native int getDevInfo(int index, KeyDevInfo keyDevInfo);

    /**
     * 设置当前使用的加密设备
     */
    public native int setCurrentDevIndex(int index);

    private native int getCurrentDevIndex();

    /**
     * 获取指定设备的Instance
     * @param handle java层需要自己new一个，长度为1
     */
    public native int getKeyInstance(int index, long handle[]);

    /**
     * Called once per init in initKeySystem on the handle from getKeyInstance; a nonzero return is
     * treated as failure.
     */
    public native int keyOpen(long handle);
    public native int keyClose(long handle);
    /**
     * The private natives are reached only through KeyRunnable subclasses, which supply
     * currentKey. Their int[] arguments are one-element arrays the native side can write into,
     * like the handle in getKeyInstance.
     */
    private native int keyVerifyPin(long handle, String password);

    private native int keyReadSignCert(long handle, byte[] cert, int[] length);
    private native int keyGetSN(long handle, byte[] sn, int[] length);
    private native int keyRSAPrikeyCalc(long handle, int bits, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen);
    private native int keySM2Sign(long handle, int isHashed, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen);
    private native int keyGetSM2Param(long handle, XDJA_SM2_PARAM sm2Param);
    private native int keyGetSM2Id(long handle, byte[] id, int[] length);

    private native String keyGetError(int error);

    private native int xdjaKeyReadCert(long handle, byte[] fid, byte[] cert, int[] length);
    private native int xdjaKeyVerifyPin(long handle, String pin, int role);
    private native int xdjaKeyRSAPrikeyCalc(long handle, byte[] prifid, byte[] dataIn,
                                            int inLen, byte[] dataOut, int[] outLen);
    private native int xdjaKeySM2Sign(long handle, byte[] pubFid, byte[] priFid, int isHashed,
                                      byte[] dataIn, int inLen, byte[] dataOut, int[] outLen);
    private native int xdjaKeyReadFile(long handle, byte[] fid, int pos, int len, byte[] out);

    /**
     * Message what-codes for MyHandler. Only INIT_DEVICE_AUTO is handled, and any other value
     * reaches the default branch.
     */
    private static final int INIT_DEVICE_AUTO = 1001;
    private static final int NOTIFY_NO_CARD = 1002;

    /**
     * Template for every public device call. run decides from state whether to call doRun, and
     * doRun casts the positional varargs. Passing arguments in the wrong order or of the wrong
     * type throws ClassCastException at the call.
     */
    private abstract class KeyRunnable {
        public KeyRunnable() {
        }
        protected abstract int doRun(Object ...params);

        public int run(Object ...params) {
            // Checks run in order NULL, INIT_KEY_FAILED, READY. NO_KEY matches none of them, skips
            // the wait loop and returns NO_VALID_KEY at the end.
            if (state == State.NULL) {
                return KeyWrapper.StatusCode.NOT_INITIALIZED;
            }

            if (state == State.INIT_KEY_FAILED) {
                return KeyWrapper.StatusCode.INIT_FAILED;
            }

            if (state == State.READY) {
                return doRun(params);
            }

            // 主线程中不阻塞等待初始化完成
            if (state == State.INITIALIZING && Function.isMainThread()) {
                return KeyWrapper.StatusCode.INIT_IN_PROGRESS;
            }

            // 初始化密码模块时，阻塞等待。
            while (state == State.INITIALIZING) {
                Log.d(THIS_FILE, "Not main thread. Key module is not ready. Wait! Currnet state " + state);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return KeyWrapper.StatusCode.INIT_IN_PROGRESS;
                }

                // After each sleep, READY runs the operation while NO_KEY and INIT_KEY_FAILED map
                // to their StatusCode. Any other value ends the loop and falls to NO_VALID_KEY.
                if (state == State.READY) {
                    Log.d(THIS_FILE, "Key module is ready. Call doRun!");
                    return doRun(params);
                } else if (state == State.NO_KEY) {
                    return KeyWrapper.StatusCode.NO_VALID_KEY;
                } else if (state == State.INIT_KEY_FAILED) {
                    return KeyWrapper.StatusCode.INIT_FAILED;
                }
                // 否则一直阻塞
            }
            return KeyWrapper.StatusCode.NO_VALID_KEY;
        }
    }

    private class XdjaReadCertRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return xdjaKeyReadCert(currentKey, (byte[])params[0], (byte[])params[1], (int[])params[2]);
        }
    }

    private class XdjaVerifyPINRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            // The role is passed as an Integer by xdjaKeyVerifyPIN and unboxed here.
            return xdjaKeyVerifyPin(currentKey, (String)params[0], (Integer)params[1]);
        }
    }

    private class VerifyPINRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keyVerifyPin(currentKey, (String)params[0]);
        }
    }

    private class GetSNRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keyGetSN(currentKey, (byte[])params[0], (int[])params[1]);
        }
    }

    private class ReadSignCertRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keyReadSignCert(currentKey, (byte[])params[0], (int[])params[1]);
        }
    }

    private class RSAPrikeyCalcRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            // Position order is bits, dataIn, inLen, dataOut, outLen, matching the RSAPrikeyCalc
            // arguments.
            return keyRSAPrikeyCalc(currentKey, (Integer)params[0], (byte[])params[1],
                    (Integer)params[2], (byte[])params[3], (int[])params[4]);
        }
    }

    private class XdjaRSAPrikeyCalcRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return xdjaKeyRSAPrikeyCalc(currentKey, (byte[])params[0], (byte[])params[1],
                    (Integer)params[2], (byte[])params[3], (int[])params[4]);
        }
    }

    private class SM2SignRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keySM2Sign(currentKey, (Integer)params[0], (byte[])params[1],
                    (Integer)params[2], (byte[])params[3], (int[])params[4]);
        }
    }

    private class XdjaSM2SignRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            // Seven positional values, in the exact order xdjaSM2Sign passes them.
            return xdjaKeySM2Sign(currentKey, (byte[])params[0], (byte[])params[1],
                    (Integer)params[2], (byte[])params[3], (Integer)params[4], (byte[])params[5], (int[]) params[6]);
        }
    }

    private class XdjaReadFileRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            // pos and len arrive boxed from xdjaKeyReadFile and are unboxed before the native
            // call.
            return xdjaKeyReadFile(currentKey, (byte[])params[0], ((Integer)params[1]).intValue(),
                    ((Integer)params[2]).intValue(), (byte[])params[3]);
        }
    }

    private class GetSM2ParamRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keyGetSM2Param(currentKey, (XDJA_SM2_PARAM) params[0]);
        }
    }

    private class GetSM2IDRunnable extends KeyRunnable {
        @Override
        protected int doRun(Object... params) {
            return keyGetSM2Id(currentKey, (byte[])params[0], (int[])params[1]);
        }
    }

    /**
     * Each public wrapper builds a fresh runnable per call. The caller gets either the native
     * result or one of the StatusCode values 1000–1003.
     */
    public int verifyPIN(String pin) {
        return new VerifyPINRunnable().run(pin);
    }

    public int xdjaKeyReadCert(byte[] fid, byte[] cert, int[] len) {
        return new XdjaReadCertRunnable().run(fid, cert, len);
    }

    public int xdjaKeyVerifyPIN(String pin, int role) {
        return new XdjaVerifyPINRunnable().run(pin, role);
    }

    public int getSN(byte[] sn, int[] length) {
        return new GetSNRunnable().run(sn, length);
    }

    public int readSignCert(byte[] certBuf, int[] certLen) {
        return new ReadSignCertRunnable().run(certBuf, certLen);
    }

    public int xdjaKeyReadFile(byte[] fid, int pos, int len, byte[] out) {
        return new XdjaReadFileRunnable().run(fid, pos, len, out);
    }

    public int RSAPrikeyCalc(int bits, byte[] dataIn, int inLen, byte[] dataOut,
                             int[] outLen) {
        return new RSAPrikeyCalcRunnable().run(bits, dataIn, inLen, dataOut, outLen);
    }
    public int xdjaRSAPrikeyCalc(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut,
                             int[] outLen) {
        return new XdjaRSAPrikeyCalcRunnable().run(prifid, dataIn, inLen, dataOut, outLen);

    }
    public int SM2Sign(int isHashed, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        return new SM2SignRunnable().run(isHashed, dataIn, inLen, dataOut, outLen);
    }
    public int xdjaSM2Sign(byte[] pubfid, byte[] prifid, int isHashed, byte[] dataIn,
                           int inLen, byte[] dataOut, int[] outLen) {
        return new XdjaSM2SignRunnable().run(pubfid, prifid, isHashed, dataIn, inLen, dataOut, outLen);
    }

    public int getSM2Param(XDJA_SM2_PARAM sm2Param) {
        return new GetSM2ParamRunnable().run(sm2Param);
    }

    public int getSM2ID(byte[] id, int[] len) {
        return new GetSM2IDRunnable().run(id, len);
    }

    public KeySelector getKeySelector() {
        return keySelector;
    }

    /**
     * initDeviceAuto also replaces the selector. It is read on the key thread when initKeySystem
     * runs.
     */
    public void setKeySelector(KeySelector keySelector) {
        this.keySelector = keySelector;
    }

    HandlerThread handlerThread = new HandlerThread("key_thread");
    MyHandler myHandler = null;
    static {
        // Class initialization loads these libraries in order, with key_wrapper and key_jni last.
        // A library that cannot be found throws UnsatisfiedLinkError and makes class
        // initialization fail.
        System.loadLibrary("sm2");
        System.loadLibrary("key_mgr");
        System.loadLibrary("safekey");
        System.loadLibrary("key_xdja");
        System.loadLibrary("SM4");
        System.loadLibrary("SimKeyMCmdApi");
        System.loadLibrary("mSmart_SimKey");
        System.loadLibrary("mSmartAPI");
        System.loadLibrary("SymAlgSoftImp");
        System.loadLibrary("key_zhongfu");
        System.loadLibrary("key_covercard");
        System.loadLibrary("key_provider");
        System.loadLibrary("key_longmai");
        System.loadLibrary("swskf");
        System.loadLibrary("key_sanwei");
        System.loadLibrary("key_chipmanager");
        System.loadLibrary("key_koal");

        System.loadLibrary("key_wrapper");
        System.loadLibrary("key_jni");
        instance = null;
    }

    /**
     * Only the flag and selector are stored on the calling thread. The real init runs
     * asynchronously on key_thread, so state does not become INITIALIZING until the message is
     * handled.
     */
    public void initDeviceAuto(final int keyFlag, final KeySelector keySelector) {
        currentKeyFlag = keyFlag;
        this.keySelector = keySelector;
        if ((keyFlag & ZHONGFU_KEY) == ZHONGFU_KEY) {
            // 启动蓝牙适配器
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                // enable() only starts switching the adapter on and returns before it is on.
                bluetoothAdapter.enable();
            }
        }
        // Messages are queued, so two calls run two full inits one after the other.
        myHandler.sendEmptyMessage(INIT_DEVICE_AUTO);
    }
}
