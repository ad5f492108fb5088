/*
 * Holds one ID card's fields, builds it from the key/value map a reader returns, and passes it
 * between screens as a Parcelable. The strings travel as one array in a fixed order with sex
 * written after, so writeToParcel and CREATOR must keep the same order.
 */
package ocr.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Properties;

/** An identity card as read (OCR, NFC or by hand); also the idCardInfo of an entity authentication. sex: 1 male, 2 female. */
public class IDCardInfo implements Parcelable {
    private String name, birthDate, nation, addr, idNum, photo, issueOffice, validDate;
    private int sex;

    public IDCardInfo() {
    }

    /** A card as a reader gives it: name sex birthDate nation addr idNum issueOffice validDate; sex 2 or 女 a woman. */
    public static IDCardInfo of(Properties card) {
        IDCardInfo info = new IDCardInfo();
        // A key absent from the map leaves its field null.
        info.setName(card.getProperty("name"));
        // Sex is 2 only for "2" or "女"; anything else becomes 1, so "男" gives 1, and so does a
        // card with no sex entry.
        info.setSex("2".equals(card.getProperty("sex")) || "女".equals(card.getProperty("sex")) ? 2 : 1);
        info.setBirthDate(card.getProperty("birthDate"));
        info.setNation(card.getProperty("nation"));
        info.setAddr(card.getProperty("addr"));
        info.setIdNum(card.getProperty("idNum"));
        info.setIssueOffice(card.getProperty("issueOffice"));
        info.setValidDate(card.getProperty("validDate"));
        // The photo is not taken from the map and is always left blank here.
        info.setPhoto("");
        return info;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public String getBirthDate() { return birthDate; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public String getNation() { return nation; }
    public void setNation(String nation) { this.nation = nation; }
    public String getAddr() { return addr; }
    public void setAddr(String addr) { this.addr = addr; }
    public String getIdNum() { return idNum; }
    public void setIdNum(String idNum) { this.idNum = idNum; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getIssueOffice() { return issueOffice; }
    public void setIssueOffice(String issueOffice) { this.issueOffice = issueOffice; }
    public String getValidDate() { return validDate; }
    public void setValidDate(String validDate) { this.validDate = validDate; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        // The order here is name, birthDate, nation, addr, idNum, photo, issueOffice, validDate;
        // indexes 0 to 7 in createFromParcel must match, so adding a field means changing both.
        d.writeStringArray(new String[] {name, birthDate, nation, addr, idNum, photo, issueOffice, validDate});
        d.writeInt(sex);
    }

    public static final Creator<IDCardInfo> CREATOR = new Creator<IDCardInfo>() {
        @Override
        public IDCardInfo createFromParcel(Parcel s) {
            String[] a = s.createStringArray();
            IDCardInfo i = new IDCardInfo();
            i.name = a[0];
            i.birthDate = a[1];
            i.nation = a[2];
            i.addr = a[3];
            i.idNum = a[4];
            i.photo = a[5];
            i.issueOffice = a[6];
            i.validDate = a[7];
            // Sex is read after the array because it was written after it.
            i.sex = s.readInt();
            return i;
        }

        @Override
        public IDCardInfo[] newArray(int n) { return new IDCardInfo[n]; }
    };
}
