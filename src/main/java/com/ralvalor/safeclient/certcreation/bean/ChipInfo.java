/*
 * Four strings about the SIM and phone: cardType, IMEI, IMSI and phone number, stored without
 * checks. CertApplyRequest embeds it, so Gson writes it as a nested chipInfo object in that JSON
 * body.
 */
package com.ralvalor.safeclient.certcreation.bean;

public class ChipInfo {
    private String cardType;
    private String imei;
    private String imsi;
    private String phone;

    public String getCardType() { return cardType; }

    public void setCardType(String cardType) { this.cardType = cardType; }

    public String getImei() { return imei; }

    public void setImei(String imei) { this.imei = imei; }

    public String getImsi() { return imsi; }

    public void setImsi(String imsi) { this.imsi = imsi; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

}
