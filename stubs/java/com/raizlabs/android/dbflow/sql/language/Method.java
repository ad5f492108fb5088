// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty {
    private final String query;

    private Method(String query) { this.query = query; }

    public static Method count(IProperty... props) {
        StringBuilder b = new StringBuilder();
        for (IProperty p : props) b.append(b.length() > 0 ? "," : "").append(p.getQuery());
        return new Method("COUNT(" + (b.length() == 0 ? "*" : b) + ")");
    }

    public String getQuery() { return query; }
}
