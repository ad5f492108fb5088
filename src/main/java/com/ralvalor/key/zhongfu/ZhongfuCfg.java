/*
 * Holds a device MAC string, an application name and a container name as plain settable values
 * with no checks; all three start null. They match the string arguments taken by ZhongfuWrapper's
 * open methods.
 */
package com.ralvalor.key.zhongfu;

public class ZhongfuCfg {
	private String devMac;
	private String appName;
	private String containerName;

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getContainerName() {
		return containerName;
	}
	
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
