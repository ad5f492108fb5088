/*
 * Request body for registration that carries an IdCardInfo, a ChipInfo and a basic string on top
 * of BaseRequest, each stored and returned unchanged through its own getter and setter.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

import com.ralvalor.safeclient.certcreation.bean.ChipInfo;

/**
 * 注册请求
 */

public class RegisterRequest extends BaseRequest {

    private IdCardInfo idCardInfo;
    private ChipInfo chipInfo;
    private String basic;

    public IdCardInfo getIdCardInfo() {
        return idCardInfo;
    }

    public void setIdCardInfo(IdCardInfo idCardInfo) {
        this.idCardInfo = idCardInfo;
    }

    public ChipInfo getChipInfo() {
        return chipInfo;
    }

    public void setChipInfo(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
    }

    public String getBasic() {
        return basic;
    }

    public void setBasic(String basic) {
        this.basic = basic;
    }

}
