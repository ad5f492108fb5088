// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public abstract class BaseProperty implements IProperty {
    final String column;

    BaseProperty(String column) { this.column = column; }

    public String getCursorKey() { return column; }

    public String getQuery() { return QueryBuilder.quoteIfNeeded(column); }
}
