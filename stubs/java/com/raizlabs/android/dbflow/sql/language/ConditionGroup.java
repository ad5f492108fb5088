// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

/** An AND of conditions, rendered with ? placeholders and its values as arguments. */
public class ConditionGroup implements SQLCondition {
    private final StringBuilder query = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public static ConditionGroup clause() { return new ConditionGroup(); }

    public static ConditionGroup clause(String query, String arg) {
        ConditionGroup g = new ConditionGroup();
        g.query.append(query);
        g.args.add(arg);
        return g;
    }

    public ConditionGroup and(SQLCondition c) {
        if (query.length() > 0) query.append(" AND ");
        query.append('(').append(c.getQuery()).append(')');
        for (String a : c.getArgs()) args.add(a);
        return this;
    }

    public String getQuery() { return query.toString(); }

    public String[] getArgs() { return args.toArray(new String[0]); }
}
