/*
 * Static checks for entered certificate data, each returning true when the value is accepted.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.text.TextUtils;

import com.ralvalor.cryptodev.CryptoDevType;

/** * @Description 数据验证工具类
 */
public class ValidUtil {


    /**
     * A null type, as TypeUtil.formatType returns for an unknown code, fails.
     */
    public static boolean cardType(CryptoDevType cardType){
        if(cardType == null){
            return false;
        }else{
            return true;
        }
    }

    public static boolean cardNum(String cardNum){
        if(TextUtils.isEmpty(cardNum)){
            return false;
        }else{
            return true;
        }
    }

    public static boolean name(String name){
        if(TextUtils.isEmpty(name)){
            return false;
        }else{
            return true;
        }
    }

    /**
     * sex takes no argument and phone ignores its argument; both always pass.
     */
    public static boolean sex(){
        return true;
    }

    public static boolean phone(String phone){
        return true;
    }

    public static boolean idNum(String idNum){
        // Only the length is checked: exactly 18 characters passes and a 17-character string
        // fails, whatever the characters are.
        if(TextUtils.isEmpty(idNum) || idNum.length() != 18){
            return false;
        }else{
            return true;
        }
    }
}
