// Stand-in for the a3rdplugin Anrong OCR back-side result event (see OCRCompany): issuing office, validity.
package com.ralvalor.a3rdplugin.demo.event;

public class IDCardTailResult {
    private final String department, validDate;

    public IDCardTailResult(String department, String validDate) {
        this.department = department;
        this.validDate = validDate;
    }

    public String getDepartment() { return department; }
    public String getValidDate() { return validDate; }
}
