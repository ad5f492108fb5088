// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class Select {
    final String columns;

    public Select(IProperty... props) {
        StringBuilder b = new StringBuilder();
        for (IProperty p : props) b.append(b.length() > 0 ? "," : "").append(p.getQuery());
        columns = b.length() == 0 ? "*" : b.toString();
    }

    public <T> Where<T> from(Class<T> table) { return new Where<>(this, table); }

    /** Used as both From and Where: a SELECT on one table with an optional AND-ed WHERE. */
    public static class Where<T> {
        private final Select select;
        private final Class<T> table;
        private final ConditionGroup where = ConditionGroup.clause();

        Where(Select select, Class<T> table) { this.select = select; this.table = table; }

        public Where<T> where(SQLCondition... conditions) {
            for (SQLCondition c : conditions) where.and(c);
            return this;
        }

        private Cursor query(DatabaseWrapper db, String limit) {
            ModelAdapter<T> a = FlowManager.getModelAdapter(table);
            String w = where.getQuery().isEmpty() ? "" : " WHERE " + where.getQuery();
            return db.rawQuery("SELECT " + select.columns + " FROM " + a.getTableName() + w + limit, where.getArgs());
        }

        public long count(DatabaseWrapper db) {
            try (Cursor c = query(db, "")) {
                return c.moveToFirst() ? c.getLong(0) : 0;
            }
        }

        public List<T> queryList() {
            ModelAdapter<T> a = FlowManager.getModelAdapter(table);
            List<T> list = new ArrayList<>();
            try (Cursor c = query(a.getDatabase(), "")) {
                while (c.moveToNext()) {
                    T m = a.newInstance();
                    a.loadFromCursor(c, m);
                    list.add(m);
                }
            }
            return list;
        }

        /**
         * Unlike DBFlow's querySingle, which adds LIMIT 1 to the query, this stub loads every
         * matching row into a list and returns the first, or null when none match.
         */
        public T querySingle() {
            List<T> list = queryList();
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
