/*
 * Bus event that pairs one ProfessionDepartment with a list of others; OttoUtil.chooseDepartment
 * fills both fields through the setters before posting it.
 */
package com.ralvalor.safeclient.certcreation.event;

import java.util.List;

public class DepartmentEvent {
    private ProfessionDepartment current;
    private List<ProfessionDepartment> rest;

    public ProfessionDepartment getCurrent() { return current; }

    public void setCurrent(ProfessionDepartment current) { this.current = current; }

    public List<ProfessionDepartment> getRest() { return rest; }

    public void setRest(List<ProfessionDepartment> rest) { this.rest = rest; }

}
