/*
 * Plain data holder whose only member is a public, mutable integer type.
 */
package com.ralvalor.safeclient.certcreation.event;

/**
 * Description  申请手机相关权限的消息
 */
public class RequestPhonePermission {
    public int type;

}
