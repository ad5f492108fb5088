/*
 * Turns the error codes "1" to "5" returned for a registration into string resource ids to show
 * the user. Any other code is logged and mapped to a generic unknown-error string.
 */
package com.ralvalor.safeclient.certcreation.bean.result;

import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;

public class RegisterResult extends CommonResult {
    /**
     * 电话已经存在错误码
     */
    public static final String EXIST_CELL_PHONE = "1";
    /**
     * 警号已经存在错误码
     */
    public static final String EXIST_POLICE_NUM = "2";
    /**
     * 部门错误码
     */
    public static final String EXIST_DEPARTMENT = "3";
    /**
     * 身份证号存在错误码
     */
    public static final String EXIST_ID = "4";
    /**
     * 注册信息错误
     */
    public static final String ERROR_PERSON_INFO = "5";

    @Override
    public int getErrText(String errCode) {
        // errCode must not be null, because equals is called on it. For example, "3" fails the
        // first two tests and returns R.string.exist_department.
        if (errCode.equals(EXIST_CELL_PHONE)) {
            return R.string.exist_cell_phone;
        } else if (errCode.equals(EXIST_POLICE_NUM)) {
            return R.string.exist_police_num;
        } else if (errCode.equals(EXIST_DEPARTMENT)) {
            return R.string.exist_department;
        } else if (errCode.equals(EXIST_ID)) {
            return R.string.exist_id;
        } else if (errCode.equals(ERROR_PERSON_INFO)) {
            return R.string.error_person_info;
        } else {
            // Unknown codes stop here and are not passed to super.getErrText, unlike the other
            // result classes.
            ModuleLog.e("未知错误");
            return R.string.unknown_error;
        }
    }
}
