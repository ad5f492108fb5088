/*
 * Maps status codes to Chinese descriptions. Two codes outside the stage sequence, 0x3e8 (1000)
 * for a removed card and 0x3e9 (1001) for a stopped service, sit alongside connection stages that
 * run from 0 through 60 in steps of ten, plus 100 for the final stage.
 */
package com.ralvalor.sslvpn;

public class StatusCode {
    public static final int SDCARD_REMOVED = 0x3e8; //安全卡已移除
    //停止阶段
    public static final int SERVICE_STOPPED = 0x3e9;
    /**
     * Stage values in decimal: 0, 10, 20, 30, 40, 50, 60, then 100.
     */
    public static final int NULL_STAGE = 0x0;
    public static final int DIAL_NETWORK = 0x0a;
    public static final int SAFEMODULE_INIT = 0x14;
    public static final int CONNECT_GATEWAY = 0x1e;
    public static final int SAFEVERIFY = 0x28;
    public static final int BIND_VERIFYINFO = 0x32;
    public static final int START_DATASERVICE = 0x3c;
    public static final int BUILD_SAFEGALLERY = 0x64;

	public static final String SDCARD_REMOVED_COMMENT = "安全卡已移除";
	public static final String SERVICE_STOPPED_COMMENT = "停止服务";
	public static final String NULL_STAGE_COMMENT = "";
	public static final String DIAL_NETWORK_COMMENT = "建立拨号连接";
	public static final String SAFEMODULE_INIT_COMMENT = "安全模块初始化";
	public static final String CONNECT_GATEWAY_COMMENT = "连接安全网关";
	public static final String SAFEVERIFY_COMMENT = "安全认证";
	public static final String BIND_VERIFYINFO_COMMENT = "绑定认证信息";
	public static final String START_DATASERVICE_COMMENT = "启动数据服务";
	public static final String BUILD_SAFEGALLERY_COMMENT = "建立安全通道";

	/**
	 * Example: 0x1e (30) returns the connect-gateway text, while an unknown code such as 70
	 * returns an empty string, the same as NULL_STAGE; the later cases return literals equal to
	 * the matching *_COMMENT constants.
	 */
	public static final String getStatusComment(int statusCode){
        switch (statusCode) {
            case SDCARD_REMOVED:
                return SDCARD_REMOVED_COMMENT;
            case SERVICE_STOPPED:
            	return SERVICE_STOPPED_COMMENT;
            case NULL_STAGE:
                return NULL_STAGE_COMMENT;
            case DIAL_NETWORK:
                return DIAL_NETWORK_COMMENT;
            case SAFEMODULE_INIT:
                return SAFEMODULE_INIT_COMMENT;
            case CONNECT_GATEWAY:
                return "连接安全网关";
            case SAFEVERIFY:
                return "安全认证";
            case BIND_VERIFYINFO:
                return "绑定认证信息";
            case START_DATASERVICE:
                return "启动数据服务";
            case BUILD_SAFEGALLERY:
                return "建立安全通道";
            default:
                return "";
        }
    }
}
