/*
 * Immutable outcome holding a single final success flag.
 */
package com.ralvalor.safeclient.certcreation.bean.result;

public class KuangshiResult {
    public final boolean success;

    public KuangshiResult(boolean success) { this.success = success; }

}
