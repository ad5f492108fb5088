/*
 * Turns a phone-number check failure into a string resource id: "1" for a format error and "2" for
 * a length error. Every other code goes to CommonResult's mapping.
 */
package com.ralvalor.safeclient.certcreation.bean.result;

import com.ralvalor.safeclient.certcreation.R;

/**
 * 验证手机号码结果类
 */

public class VerifyPhoneResult extends CommonResult {
    /**
     * 手机号码格式错误
     */
    public static final String ERROR_FORMAT = "1";
    /**
     * 手机号码长度错误
     */
    public static final String ERROR_LENGTH = "2";

    @Override
    public int getErrText(String errCode) {
        // A null errCode throws here, because equals is called on it.
        if (errCode.equals(ERROR_FORMAT)) {
            return R.string.err_format;
        } else if (errCode.equals(ERROR_LENGTH)) {
            return R.string.err_length;
        } else {
            return super.getErrText(errCode);
        }
    }
}
