/*
 * Holds the upgrade server address and client identity strings as public fields, plus a list of
 * version entries; only IP and port have accessors, so the other fields are read and written
 * directly.
 */
package com.ralvalor.safeclient.config;

import com.ralvalor.safeclient.bean.UpgradeVersionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade server and the version list of files/ClientVer.xml.
 */
public class UpgradeConfig {
    public String serverIp;
    public String serverPort;
    public String factory;
    public String mod;
    public String os;
    public String soft;
    public String userName;
    /**
     * Starts as an empty list, so callers can add entries without a null check.
     */
    public List<UpgradeVersionInfo> verList = new ArrayList<UpgradeVersionInfo>();

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }
}
