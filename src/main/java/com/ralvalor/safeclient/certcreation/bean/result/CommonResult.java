package com.ralvalor.safeclient.certcreation.bean.result;

import com.ralvalor.safeclient.certcreation.R;

public class CommonResult {
    /** The text of a result code that has no text of its own. */
    public int getErrText(String errCode) {
        return R.string.unknown_error;
    }
}
