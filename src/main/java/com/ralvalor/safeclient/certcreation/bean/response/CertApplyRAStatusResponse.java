package com.ralvalor.safeclient.certcreation.bean.response;

/** The RA's answer to a key update: result and message (the new certificate when issued). */
public class CertApplyRAStatusResponse extends CommonResponse {
}
