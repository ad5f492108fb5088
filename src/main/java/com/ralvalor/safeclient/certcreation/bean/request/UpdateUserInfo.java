/*
 * Only sn and time; toString gives {sn:'S',time:7} for sn S and time 7, which is not JSON.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class UpdateUserInfo {
    private String sn;
    private long time;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    @Override
    public String toString() {
        return "{sn:'" + sn + "',time:" + time + "}";
    }

}
