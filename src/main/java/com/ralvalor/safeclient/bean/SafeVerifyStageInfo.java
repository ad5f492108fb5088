/*
 * Plain holder for one verification stage's name, result and error text.
 */
package com.ralvalor.safeclient.bean;

public class SafeVerifyStageInfo {
    public String name;
    public String result;
    public String error;
}
