package com.ralvalor.safeclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.ralvalor.safeclient";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 4120322;
    public static final String VERSION_NAME = "4.1.2.0322";

    public static final int AREA_VERSION = 0;
    public static final boolean enableExpired = false;
    public static final boolean isAAR = true;
}
