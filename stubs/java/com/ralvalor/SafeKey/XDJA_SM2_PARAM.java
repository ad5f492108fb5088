/* Stand-in for the XDJA SafeKey SDK bean XDJA_SM2_PARAM: the SM2 domain parameters (32 bytes each). Parcelable, as it
 * crosses the key provider in a Bundle. */
package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

public class XDJA_SM2_PARAM implements Parcelable {
    public byte[] p = new byte[32], a = new byte[32], b = new byte[32], n = new byte[32], x = new byte[32],
            y = new byte[32];

    public XDJA_SM2_PARAM() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        for (byte[] f : new byte[][]{p, a, b, n, x, y}) out.writeByteArray(f);
    }

    public static final Creator<XDJA_SM2_PARAM> CREATOR = new Creator<XDJA_SM2_PARAM>() {
        public XDJA_SM2_PARAM createFromParcel(Parcel in) {
            XDJA_SM2_PARAM r = new XDJA_SM2_PARAM();
            for (byte[] f : new byte[][]{r.p, r.a, r.b, r.n, r.x, r.y}) in.readByteArray(f);
            return r;
        }

        public XDJA_SM2_PARAM[] newArray(int size) {
            return new XDJA_SM2_PARAM[size];
        }
    };
}
