/* Stand-in for the XDJA SafeKey SDK bean XDJA_FILE: a file to create on the key (2-byte id, size, access rules). */
package com.ralvalor.SafeKey;

public class XDJA_FILE {
    public byte[] id = new byte[2];
    public int type, room, read_Acl, write_Acl;
}
