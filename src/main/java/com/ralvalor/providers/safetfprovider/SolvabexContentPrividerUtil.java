/*
 * Names a content provider authority and the method-name strings for its operations, and builds a
 * content URI from that authority. All members are public static constants, so a caller and a
 * provider share one spelling for each operation by referring to the same field.
 */
package com.ralvalor.providers.safetfprovider;

import android.net.Uri;

public class SolvabexContentPrividerUtil {
    public static final String AUTOHORITY = "com.ralvalor.providers.safetfprovider";
    /**
     * Each method name is a plain string, so it matches only when spelled exactly as written here,
     * including spellings such as "excuteCmd".
     */
    public static final String METHOD_STARTSAFECLIENT = "startSafeClient";
    public static final String METHOD_VERIFYPIN = "verifyPIN";
    public static final String METHOD_SM1 = "sm1";
    public static final String METHOD_RSAPRIKEYCALC = "rsaPriKeyCalc";
    public static final String METHOD_SM2SIGN = "sm2Sign";
    public static final String METHOD_GET_SM2_PARAM = "getSM2Param";
    public static final String METHOD_GET_SM2_ID = "getSM2ID";
    public static final String METHOD_GETSAFECARDID = "getSafeCardID";
    public static final String METHOD_GETPOLICEMANID = "getPolicemanID";
    public static final String METHOD_READCERT = "readCert";
    public static final String METHOD_READFILE = "readFile";
    public static final String METHOD_GET_LAST_VERIFY_TIME = "getLastVerifyTime";

    //VPN隧道状态状态
    public static final String METHOD_GET_VPN_TUNNEL_STATE = "getVPNTunnelState";
    //安全客户端监控服务器地址
    public static final String METHOD_GET_MONITOR_SERVER_ADDRESS = "getMonitorServerAddress";
    //安全客户端、后台服务厂商信息
    public static final String METHOD_GET_VENDOR_INFO = "getVendorInfo";
    //检查pin码的合法性
    public static final String METHOD_CHECK_WEAK_PASSWD = "checkWeakPassWD";
    //静默设置pin码
    public static final String METHOD_PASSWORD_ENTER = "passwordEnter";

    public static final String METHOD_READ_DEFAULT_CERT = "readDefaultCert";

    public static final String METHOD_GET_DEFAULT_CERT_SN = "getDefaultCertSN";

    public static final String METHOD_EXCUTE_CMD = "excuteCmd";

    //安全客户端退出操作
    public static final String METHOD_KILL_SAFECLIENT = "killSafeClient";

    public static final Uri SOLVABEX_URI = Uri.parse("content://" + AUTOHORITY);
}
