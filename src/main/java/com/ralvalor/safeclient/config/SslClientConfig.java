/*
 * A plain holder of connection settings as public fields with matching getters and setters. int
 * fields start at 0. Byte-array fields start as empty arrays, except certId, pubkeyId and
 * prikeyId, which start as two zero bytes. Setters store the caller's array reference and getters
 * return the held array, so a change through either side is seen by both.
 */
package com.ralvalor.safeclient.config;

/**
 * The VPN engine's connection settings, read from files/config.xml; the engine reads them by field name.
 */
public class SslClientConfig {
    /**
     * Every int field is set and read without range checks; 0 until a setter runs.
     */
    public int transportMode;
    public int certMode;
    public int gateWayPort;
    public int cipherSuit;
    public int connectTimeOut;
    public int retryConnectCount;
    public int role;
    public int privatePort;
    public int logSwitch;
    public int logLevel;
    public int logFileSize;
    public int mixNum;
    public int mixDeno;
    public int aclVersion;
    public int sdkVersion;
    public int devOpenFlag;
    public int netType;
    public int tunFd;
    /**
     * Empty rather than null, so code that reads the field before any setter runs still gets an
     * array.
     */
    public byte[] gateWayIp = new byte[0];
    public byte[] gateWayIp2 = new byte[0];
    public byte[] gateWayIp3 = new byte[0];
    /**
     * Two zero bytes until replaced, unlike the other byte arrays, which start empty.
     */
    public byte[] certId = new byte[2];
    public byte[] pubkeyId = new byte[2];
    public byte[] prikeyId = new byte[2];
    /**
     * Path strings are held as raw bytes; this class applies no charset or terminator.
     */
    public byte[] caPath = new byte[0];
    public byte[] privDir = new byte[0];
    public byte[] devPath = new byte[0];
    public byte[] terminalInfo = new byte[0];
    /**
     * Held as the caller's own array, not a copy.
     */
    public byte[] pin = new byte[0];

    /**
     * Each int getter returns the field exactly as stored.
     */
    public int getTransportMode() {
        return transportMode;
    }

    /**
     * The value is stored as given, with no check against a set of allowed modes.
     */
    public void setTransportMode(int transportMode) {
        this.transportMode = transportMode;
    }

    public int getCertMode() {
        return certMode;
    }

    public void setCertMode(int certMode) {
        this.certMode = certMode;
    }

    /**
     * Returns 0 until setGateWayPort runs.
     */
    public int getGateWayPort() {
        return gateWayPort;
    }

    /**
     * Stored as given; there is no check that it is a valid port number.
     */
    public void setGateWayPort(int gateWayPort) {
        this.gateWayPort = gateWayPort;
    }

    public int getCipherSuit() {
        return cipherSuit;
    }

    public void setCipherSuit(int cipherSuit) {
        this.cipherSuit = cipherSuit;
    }

    /**
     * Returns the stored value unchanged; this class assigns no unit to it.
     */
    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public int getRetryConnectCount() {
        return retryConnectCount;
    }

    public void setRetryConnectCount(int retryConnectCount) {
        this.retryConnectCount = retryConnectCount;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getPrivatePort() {
        return privatePort;
    }

    public void setPrivatePort(int privatePort) {
        this.privatePort = privatePort;
    }

    public int getLogSwitch() {
        return logSwitch;
    }

    public void setLogSwitch(int logSwitch) {
        this.logSwitch = logSwitch;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogFileSize() {
        return logFileSize;
    }

    public void setLogFileSize(int logFileSize) {
        this.logFileSize = logFileSize;
    }

    /**
     * mixNum and mixDeno are independent fields; nothing here links or checks them.
     */
    public int getMixNum() {
        return mixNum;
    }

    public void setMixNum(int mixNum) {
        this.mixNum = mixNum;
    }

    public int getMixDeno() {
        return mixDeno;
    }

    public void setMixDeno(int mixDeno) {
        this.mixDeno = mixDeno;
    }

    public int getAclVersion() {
        return aclVersion;
    }

    public void setAclVersion(int aclVersion) {
        this.aclVersion = aclVersion;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getDevOpenFlag() {
        return devOpenFlag;
    }

    public void setDevOpenFlag(int devOpenFlag) {
        this.devOpenFlag = devOpenFlag;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    /**
     * Returns 0 until setTunFd runs.
     */
    public int getTunFd() {
        return tunFd;
    }

    public void setTunFd(int tunFd) {
        this.tunFd = tunFd;
    }

    /**
     * Returns the held array itself, so writing into it changes this config.
     */
    public byte[] getGateWayIp() {
        return gateWayIp;
    }

    /**
     * A null argument is stored too, after which the getter returns null instead of an empty
     * array.
     */
    public void setGateWayIp(byte[] gateWayIp) {
        this.gateWayIp = gateWayIp;
    }

    public byte[] getGateWayIp2() {
        return gateWayIp2;
    }

    public void setGateWayIp2(byte[] gateWayIp2) {
        this.gateWayIp2 = gateWayIp2;
    }

    public byte[] getGateWayIp3() {
        return gateWayIp3;
    }

    public void setGateWayIp3(byte[] gateWayIp3) {
        this.gateWayIp3 = gateWayIp3;
    }

    public byte[] getCertId() {
        return certId;
    }

    /**
     * Replacing the array also drops the two-byte starting value; any length is accepted.
     */
    public void setCertId(byte[] certId) {
        this.certId = certId;
    }

    public byte[] getPubkeyId() {
        return pubkeyId;
    }

    public void setPubkeyId(byte[] pubkeyId) {
        this.pubkeyId = pubkeyId;
    }

    public byte[] getPrikeyId() {
        return prikeyId;
    }

    public void setPrikeyId(byte[] prikeyId) {
        this.prikeyId = prikeyId;
    }

    public byte[] getCaPath() {
        return caPath;
    }

    /**
     * The reference is kept, so later edits to the caller's array show up here.
     */
    public void setCaPath(byte[] caPath) {
        this.caPath = caPath;
    }

    public byte[] getPrivDir() {
        return privDir;
    }

    public void setPrivDir(byte[] privDir) {
        this.privDir = privDir;
    }

    public byte[] getDevPath() {
        return devPath;
    }

    public void setDevPath(byte[] devPath) {
        this.devPath = devPath;
    }

    public byte[] getTerminalInfo() {
        return terminalInfo;
    }

    /**
     * Stored without copying or a length check.
     */
    public void setTerminalInfo(byte[] terminalInfo) {
        this.terminalInfo = terminalInfo;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getPin() {
        return pin;
    }

    /**
     * The caller's array is stored itself, so clearing that array later also clears the value held
     * here.
     */
    public void setPin(byte[] pin) {
        this.pin = pin;
    }
}
