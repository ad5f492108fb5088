/*
 * Plain data holder whose only member is a public, mutable integer type.
 */
package com.ralvalor.safeclient.certcreation.event;

/**
 * Description  申请手机相关权限返回的消息
 */
public class PhonePermissionResult {
    public int type;

}
