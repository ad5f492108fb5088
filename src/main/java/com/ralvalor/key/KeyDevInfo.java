package com.ralvalor.key;

/**
 * One key device as the key manager reports it (filled by getDevInfo): its driver name (a *_DRIVER_NAME value), its
 * device type (a KEY_TYPE_* value), a display name and the card id.
 */
public class KeyDevInfo {
    public String driver = "";
    public int type;
    public String name = "";
    public String cardId = "";

    public int getType() {
        return type;
    }

    public String getDriver() {
        return driver;
    }

    @Override
    public String toString() {
        return "KeyDevInfo{driver=" + driver + ", type=" + type + ", name=" + name + ", cardId=" + cardId + "}";
    }
}
