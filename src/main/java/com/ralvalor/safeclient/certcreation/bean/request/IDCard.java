/*
 * Plain identity-card record: number, name, sex as an int, and photo as a string.
 * VerifyInfoSelfieRequest embeds it as idCardInfo, so Gson writes these four fields as a nested
 * object.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class IDCard {
    private String idNum;
    private String name;
    private int sex;
    private String photo;

    public String getIdNum() { return idNum; }

    public void setIdNum(String idNum) { this.idNum = idNum; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public int getSex() { return sex; }

    public void setSex(int sex) { this.sex = sex; }

    public String getPhoto() { return photo; }

    public void setPhoto(String photo) { this.photo = photo; }

}
