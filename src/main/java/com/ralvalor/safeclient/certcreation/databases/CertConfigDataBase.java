/*
 * Holds the name of the local database and its schema version, 5.
 */
package com.ralvalor.safeclient.certcreation.databases;

/**
 * 配置数据库：数据库名、版本号
 */

public class CertConfigDataBase {
    public static final String NAME="certDataBase";
    public static final int VERSION=5;
}
