package com.ralvalor.sslvpn;

/**
 * One app access rule from the gateway: the package, its signing-certificate hash and a comment.
 */
public class AppAclRule {
    private final String packageName;
    private final String hashCode;
    private final String comment;

    public AppAclRule(String packageName, String hashCode, String comment) {
        this.packageName = packageName;
        this.hashCode = hashCode;
        this.comment = comment;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getHashCode() {
        return hashCode;
    }
}
