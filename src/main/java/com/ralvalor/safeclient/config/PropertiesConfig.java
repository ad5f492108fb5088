/*
 * Loads a properties file from a stream once, then answers each switch with an int parsed from its
 * value. A missing key reads as 0. setmCertType changes only the in-memory copy, and only
 * savePropertiesConfig writes the keys back to a file.
 */
package com.ralvalor.safeclient.config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The switches of conf.properties, each an int (0 or 1).
 */
public class PropertiesConfig {
    private final Properties properties = new Properties();

    public PropertiesConfig(InputStream in) throws IOException {
        // Properties.load does not close the stream, so the caller still owns it.
        properties.load(in);
    }

    private int get(String key) {
        // The value is trimmed first, so "1 " reads as 1. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, "0").trim());
    }

    public int getDisablePublicNetwork() {
        return get("disablePublicNetwork");
    }

    public int getIgnoreLogin() {
        return get("ignoreLogin");
    }

    public int getIsBigThan4G() {
        return get("isBigThan4G");
    }

    public int getIsWakeLock() {
        return get("isWakeLock");
    }

    public int getNotification() {
        return get("notification");
    }

    public int getPickIpByProviders() {
        return get("pickIpByProviders");
    }

    public int getVpnInfoDialog() {
        return get("vpnInfoDialog");
    }

    public int getmCertType() {
        return get("certType");
    }

    public void setmCertType(int certType) {
        // Memory only; it lasts past this object only if savePropertiesConfig is called
        // afterwards.
        properties.setProperty("certType", String.valueOf(certType));
    }

    public int getmDisableBluetooth() {
        return get("disableBluetooth");
    }

    public int getmDisableWifi() {
        return get("disableWifi");
    }

    public int getmDisableFlag() {
        return get("disableFlag");
    }

    public int getmHuNanJwt() {
        return get("huNanJwt");
    }

    public int getmShowCertTypeSet() {
        return get("showCertTypeSet");
    }

    public int getmShowTransportModeSet() {
        return get("showTransportModeSet");
    }

    public int getmSuOrXdsu() {
        return get("suOrXdsu");
    }

    public int hasProviderKey() {
        return get("hasProviderKey");
    }

    /** Further key drivers to enable, as KeyWrapper flag bits (cover card 4, Zhongfu 2, Longmai 32, ...). */
    public int getKeyFlags() {
        return get("keyFlags");
    }

    public String getString(String key) {
        // The raw value, not defaulted: null when the key is absent.
        return properties.getProperty(key);
    }

    public int hasXdjaKey() {
        return get("hasXdjaKey");
    }

    public void savePropertiesConfig(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // Properties.store writes every key with no comments and in no fixed order, so
            // comments and layout of the loaded file are lost.
            properties.store(out, null);
        } catch (IOException e) {
            // The failure is only printed; the caller is not told that nothing was saved.
            e.printStackTrace();
        }
    }
}
