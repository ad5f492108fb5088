package com.ralvalor.key.koal;

/**
 * Holds the application and container names used to reach a Koal key. Both start out null.
 */
public class KoalCfg {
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
