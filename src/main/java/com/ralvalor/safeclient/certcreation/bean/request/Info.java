package com.ralvalor.safeclient.certcreation.bean.request;

/** The signed part of a revoke or thaw request; toString() is the signed text. */
public class Info {
    private String sn;
    private String reason;
    private long time;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public String getReason() { return reason; }

    public void setReason(String reason) { this.reason = reason; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    @Override
    public String toString() {
        return "{sn:'" + sn + "',reason:'" + reason + "',time:" + time + "}";
    }

}
