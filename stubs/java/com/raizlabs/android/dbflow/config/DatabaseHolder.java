// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.config;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHolder {
    final Map<Class<?>, DatabaseDefinition> tables = new HashMap<>();

    public void putDatabaseForTable(Class<?> table, DatabaseDefinition db) { tables.put(table, db); }

    public DatabaseDefinition getDatabaseForTable(Class<?> table) { return tables.get(table); }
}
