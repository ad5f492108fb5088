/*
 * Public fields passed to the native getStatus calls to receive connection details; strings start
 * empty and numbers start at zero.
 */
package com.ralvalor.sslvpn;

public class SslvpnStatus {
	public int transportMode;
    public String listenPortList = "";
    public String protectNetworksegmentList = "";
    public String monitorserverporxyport = "";
    public String monitorserverporxyport1 = "";
    public String monitorSrvIp = "";
    public long sendDataSize;
    public long recvDataSize;
    public int dataServerStartTime;
    public int breaklineRetryconnectCount;
    public int netDelay;
}
