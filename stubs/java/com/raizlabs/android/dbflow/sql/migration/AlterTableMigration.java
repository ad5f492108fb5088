// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.migration;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** Adds each column that the table lacks. */
public class AlterTableMigration<T> implements Migration {
    private final Class<T> table;
    private final Map<String, SQLiteType> columns = new LinkedHashMap<>();

    public AlterTableMigration(Class<T> table) { this.table = table; }

    /**
     * Only adding columns is offered here, while DBFlow's AlterTableMigration can also rename the
     * table through renameFrom.
     */
    public AlterTableMigration<T> addColumn(SQLiteType type, String name) {
        columns.put(name, type);
        return this;
    }

    public void onPreMigrate() { }

    public void migrate(DatabaseWrapper db) {
        String t = FlowManager.getModelAdapter(table).getTableName();
        for (Map.Entry<String, SQLiteType> e : columns.entrySet()) {
            boolean has;
            try (Cursor c = db.rawQuery("SELECT * FROM " + t + " LIMIT 0", null)) {
                has = c.getColumnIndex(QueryBuilder.stripQuotes(e.getKey())) >= 0;
            }
            if (!has) db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + QueryBuilder.quoteIfNeeded(e.getKey()) + " " + e.getValue().name());
        }
    }

    public void onPostMigrate() { }
}
