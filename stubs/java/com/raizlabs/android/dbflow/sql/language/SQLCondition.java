// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language;

public interface SQLCondition {
    String getQuery();

    String[] getArgs();
}
