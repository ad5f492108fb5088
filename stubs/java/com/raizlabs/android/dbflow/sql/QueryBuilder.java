// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {
    public static String quoteIfNeeded(String name) {
        return name != null && !name.startsWith("`") ? "`" + name + "`" : name;
    }

    public static String stripQuotes(String name) {
        return name != null && name.startsWith("`") ? name.substring(1, name.length() - 1) : name;
    }
}
