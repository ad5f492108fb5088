/*
 * A smaller chip record with only phone and cardType, without the IMEI and IMSI that ChipInfo has;
 * VerifyInfoSelfieRequest embeds it as chipInfo.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class SimpleChipInfo {
    private String phone;
    private String cardType;

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getCardType() { return cardType; }

    public void setCardType(String cardType) { this.cardType = cardType; }

}
