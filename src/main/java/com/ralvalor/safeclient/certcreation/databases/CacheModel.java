/*
 * Row model for a local cache table, with one public field per column and id as the auto-increment
 * key.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 缓存Model
 */

public class CacheModel extends BaseModel{
    public long id;
    public String name;
    public String type;
    public String cardNo;
    public String time;
    public String selfie;
}
