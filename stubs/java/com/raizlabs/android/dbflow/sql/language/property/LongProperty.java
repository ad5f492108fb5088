// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;

public class LongProperty extends BaseProperty {
    public LongProperty(Class<?> table, String column) { super(column); }

    public SQLCondition eq(long value) { return ConditionGroup.clause(getQuery() + "=?", String.valueOf(value)); }
}
