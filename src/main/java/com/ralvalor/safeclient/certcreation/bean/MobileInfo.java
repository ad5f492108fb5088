/*
 * Three strings about the handset: commType, terminalBand and terminalType. CertApplyRequest
 * embeds it, so Gson writes it as a nested mobileInfo object in the JSON body.
 */
package com.ralvalor.safeclient.certcreation.bean;

public class MobileInfo {
    private String commType;
    private String terminalBand;
    private String terminalType;

    public String getCommType() { return commType; }

    public void setCommType(String commType) { this.commType = commType; }

    public String getTerminalBand() { return terminalBand; }

    public void setTerminalBand(String terminalBand) { this.terminalBand = terminalBand; }

    public String getTerminalType() { return terminalType; }

    public void setTerminalType(String terminalType) { this.terminalType = terminalType; }

}
