/*
 * Bus event that names one activity by a tag string, fixed once it is constructed.
 */
package com.ralvalor.safeclient.certcreation.event;

public class SpecificActivity {
    private final String tag;

    public SpecificActivity(String tag) { this.tag = tag; }

    /**
     * The tag is the class's fully qualified name, so it equals a string tag made from getName()
     * of the same class.
     */
    public SpecificActivity(Class<?> activity) { this(activity.getName()); }

    public String getTag() { return tag; }

}
