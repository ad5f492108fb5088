// Stand-in for the a3rdplugin OCR front-side result event (see OCRCompany): name xm, sex xb, birth date csrq,
// nation mz, address csdz, ID number sfzh.
package com.ralvalor.a3rdplugin.demo.event;

import android.os.Parcel;
import android.os.Parcelable;

public class IDCardHeadResult implements Parcelable {
    private final String xm, xb, csrq, mz, csdz, sfzh;

    public IDCardHeadResult(String xm, String xb, String csrq, String mz, String csdz, String sfzh) {
        this.xm = xm;
        this.xb = xb;
        this.csrq = csrq;
        this.mz = mz;
        this.csdz = csdz;
        this.sfzh = sfzh;
    }

    public String getXm() { return xm; }
    public String getXb() { return xb; }
    public String getCsrq() { return csrq; }
    public String getMz() { return mz; }
    public String getCsdz() { return csdz; }
    public String getSfzh() { return sfzh; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeStringArray(new String[] {xm, xb, csrq, mz, csdz, sfzh});
    }

    public static final Creator<IDCardHeadResult> CREATOR = new Creator<IDCardHeadResult>() {
        @Override
        public IDCardHeadResult createFromParcel(Parcel s) {
            String[] a = s.createStringArray();
            return new IDCardHeadResult(a[0], a[1], a[2], a[3], a[4], a[5]);
        }

        @Override
        public IDCardHeadResult[] newArray(int n) { return new IDCardHeadResult[n]; }
    };
}
