package com.ralvalor.key;

import com.solvabex.SolvaBexError;

/** Turns key module codes into the XDJA XKR_* codes that XDJA-API clients expect. */
public class KeyErrno {
    public static int errParseToXdja(int code) {
        switch (code) {
            case KeyWrapper.StatusCode.NO_VALID_KEY:
            case KeyWrapper.StatusCode.NOT_INITIALIZED:
            case KeyWrapper.StatusCode.INIT_FAILED:
            case KeyWrapper.StatusCode.INIT_IN_PROGRESS:
                return SolvaBexError.XKR_NO_KEY;
            default:
                return code >= SolvaBexError.XKR_UNKNOWN && code <= SolvaBexError.XKR_PWD_9 ? code : SolvaBexError.XKR_UNKNOWN;
        }
    }
}
