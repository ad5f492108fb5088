package com.ralvalor.safeclient.bean;

/**
 * 升级一个版本的信息
 */
public class UpgradeVersionInfo {
    /**
     * 版本号
     */
    public String version = "";
    /**
     * 发布日期
     */
    public String date = "";
    /**
     * 版本描述信息
     */
    public String note = "";
}
