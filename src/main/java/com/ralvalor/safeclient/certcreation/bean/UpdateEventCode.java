package com.ralvalor.safeclient.certcreation.bean;

/** The kinds of certificate update; getType() is sent as UpdateInfo.type. */
public enum UpdateEventCode {
    DELAY_CERT(1), USERINFO_UPDATE(2), UPDATE_PWD(3);

    private final int type;

    UpdateEventCode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
