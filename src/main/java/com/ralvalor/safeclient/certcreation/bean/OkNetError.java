package com.ralvalor.safeclient.certcreation.bean;

import android.content.Context;

import com.ralvalor.safeclient.certcreation.R;

/** The RA's error codes and their texts. */
public class OkNetError {
    /** No identity application on record for the card. */
    public static final String NOT_FOUND_CHECK_INFO_CODE = "1001";
    /** No certificate on record for the serial. */
    public static final String NOT_EXIST_INFO_CODE = "1002";
    /** The CA algorithm differs from the server's (a pattern). */
    public static final String CAALG_ERROR_CODE = "1003";
    public static final String TIME_ERROR_CODE = "1006";
    public static final String SERVER_ERROR_CODE = "500";

    /** The text of a server code; text that is not a code (a device error) comes back as it is. */
    public static String handleErrorCodeToMsg(Context context, String errCode) {
        if (errCode == null) return context.getString(R.string.unknown_error);
        if (errCode.equals(NOT_FOUND_CHECK_INFO_CODE)) return context.getString(R.string.server_not_found_check_info);
        if (errCode.equals(NOT_EXIST_INFO_CODE)) return context.getString(R.string.server_nocert);
        if (errCode.equals(TIME_ERROR_CODE)) return context.getString(R.string.app_time_exception_user);
        if (errCode.startsWith("5") && errCode.length() == 3) return context.getString(R.string.server_error_short) + "(" + errCode + ")";
        if (errCode.matches(CAALG_ERROR_CODE)) return context.getString(R.string.server_caalg_error);
        return errCode.matches("\\d*") ? context.getString(R.string.unknown_error) : errCode;
    }
}
