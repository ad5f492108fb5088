/*
 * Holds sn, time and reason; toString builds a fixed single-quoted text, not JSON. For example, sn
 * A1, time 5 and reason x give {sn:'A1',time:5,reason:'x'}, and a null field prints as null.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class UpdateCertPwd {
    private String sn;
    private long time;
    private String reason;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public String getReason() { return reason; }

    public void setReason(String reason) { this.reason = reason; }

    @Override
    public String toString() {
        return "{sn:'" + sn + "',time:" + time + ",reason:'" + reason + "'}";
    }

}
