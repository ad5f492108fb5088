/*
 * Holds an application name and a container name as plain settable strings, with no validation;
 * both start as null.
 */
package com.ralvalor.key.longmai;

public class LongmaiCfg {

    private String appName;
    private String containerName;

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
