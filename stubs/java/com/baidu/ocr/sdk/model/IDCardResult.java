// Stand-in for the Baidu OCR SDK's ID-card result (see OCR): the words read for each field.
package com.baidu.ocr.sdk.model;

import java.util.Properties;

public class IDCardResult {
    private final Properties p;

    public IDCardResult(Properties p) { this.p = p; }

    /**
     * Only the recognised text is kept here, while the Baidu SDK's Word also carries where the
     * field lies in the image.
     */
    public static class Word {
        private final String words;

        Word(String words) { this.words = words; }

        public String getWords() { return words; }
    }

    private Word w(String k) { return new Word(p.getProperty(k, "")); }

    public Word getName() { return w("name"); }
    public Word getGender() { return w("gender"); }
    public Word getBirthday() { return w("birthday"); }
    public Word getEthnic() { return w("ethnic"); }
    public Word getAddress() { return w("address"); }
    public Word getIdNumber() { return w("idNumber"); }
    public Word getIssueAuthority() { return w("issueAuthority"); }
    public Word getExpiryDate() { return w("expiryDate"); }
}
