/*
 * Looks up the package with GET_SIGNATURES, hashes the first certificate's bytes with SHA-1, and
 * writes each digest byte as two upper-case hex digits.
 */
package com.ralvalor.safeclient.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * SHA-1 of an installed app's first signing certificate, upper-case hex without separators.
 */
public class AppSHAUtil {
    public static String getAppSHASign(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps leading zeros and prints negative bytes unsigned, so 0x0A gives "0A"
                // and -1 gives "FF". A 20-byte SHA-1 digest therefore yields 40 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
