/*
 * Mutable holder of sn, status and time, whose text form is built by hand rather than through
 * Gson.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

/** The signed part of a write-failure report; toString() is the signed text. */
public class WriteFailInfo {
    private String sn;
    private String status;
    private long time;

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    @Override
    public String toString() {
        // sn S, status 2 and time 9 give {sn:'S',status:'2',time:9}; status is quoted, time is
        // not, and null prints as null.
        return "{sn:'" + sn + "',status:'" + status + "',time:" + time + "}";
    }

}
