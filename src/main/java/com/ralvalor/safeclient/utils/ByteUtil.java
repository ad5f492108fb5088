/*
 * Compares two byte arrays by content through Arrays.equals; two nulls count as equal.
 */
package com.ralvalor.safeclient.utils;

import java.util.Arrays;

public class ByteUtil {
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
