/*
 * Gathers the string keys used to pass values between screens; the screen that sends a value and
 * the screen that reads it must both use the same constant.
 */
package com.ralvalor.safeclient.certcreation.activity;

/**
 * 用于打包所有Activity之间的跳转参数key
 */
public class ActivityParam {
    /**
     * Keys are plain literals, so renaming one's value changes what every sender and reader must
     * match.
     */
    public static final String CARD_NUM = "cardNum";
    public static final String CARD_TYPE = "cardType";
    /**
     * 保存当前容器里证书总条数
     */
    public static final String CONTAINER_NUM = "containerNum";
    public static final String PHOTO_TYPE = "photoType";
    /**
     * 当前手机号
     */
    public static final String PHONE = "phone";
    /**
     * 当前的证书类型
     */
    public static final String CERT_TYPE = "certType";
    /**
     * 证书生成规则
     */
    public static final String CERT_RULE = "certRule";

    /**
     * 是否允许申请证书
     */
    public static final String ALLOW_APPLY_CERT = "allowApplyCert";
}
