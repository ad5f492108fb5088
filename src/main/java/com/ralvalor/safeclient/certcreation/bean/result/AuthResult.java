/*
 * Immutable pairing of a CryptoDevType with its CompareResult. The list adapter hands one to every
 * row view, and the type says which device the result belongs to.
 */
package com.ralvalor.safeclient.certcreation.bean.result;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;

public class AuthResult {
    private final CryptoDevType type;
    private final CompareResult result;

    public AuthResult(CryptoDevType type, CompareResult result) {
        this.type = type;
        this.result = result;
    }

    public CryptoDevType getType() { return type; }

    public CompareResult getResult() { return result; }

}
