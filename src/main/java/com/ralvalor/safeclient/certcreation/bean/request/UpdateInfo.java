/*
 * Holds sn, time, type, reason and p10. type is a String, while UpdateEventCode.getType() returns
 * an int, so a caller has to convert the code, for example 1 to "1".
 */
package com.ralvalor.safeclient.certcreation.bean.request;

/** The signed part of an update or renewal request. */
public class UpdateInfo {
    private String sn;
    private long time;
    private String type;
    private String reason;
    private String p10;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getReason() { return reason; }

    public void setReason(String reason) { this.reason = reason; }

    public String getP10() { return p10; }

    public void setP10(String p10) { this.p10 = p10; }

    @Override
    public String toString() {
        // Hand-built text, not JSON: sn S, time 7, type 1, reason r and p10 P give
        // {sn:'S',time:7,type:'1',reason:'r',p10:'P'}. Only time is unquoted, and null prints as
        // null.
        return "{sn:'" + sn + "',time:" + time + ",type:'" + type + "',reason:'" + reason + "',p10:'" + p10 + "'}";
    }

}
