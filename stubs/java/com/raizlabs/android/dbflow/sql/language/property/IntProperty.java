// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language.property;

public class IntProperty extends BaseProperty {
    public IntProperty(Class<?> table, String column) { super(column); }
}
