/*
 * Turns the result codes of an SMS code check into string resource ids: "1" (mismatch) and "2"
 * (expired) each get their own string. Every other code, including RESULT_OK "0", goes to
 * CommonResult's mapping.
 */
package com.ralvalor.safeclient.certcreation.bean.result;

import com.ralvalor.safeclient.certcreation.R;

public class VerifySMSCodeResult extends CommonResult {

    /**
     * 处理结果正常
     */
    public static final String RESULT_OK = "0";
    /**
     * 验证码不相符的code
     */
    public static final String UNMATCH = "1";
    /**
     * 验证码过期的code
     */
    public static final String OUT_OF_DATE = "2";

    @Override
    public int getErrText(String errCode) {
        if (errCode.equals(UNMATCH)) {
            return R.string.verify_code_unmatch;
        } else if (errCode.equals(OUT_OF_DATE)) {
            return R.string.verify_code_out_of_date;
        } else {
            // "0" reaches this line too, so what an OK code shows depends on CommonResult.
            return super.getErrText(errCode);
        }
    }
}
