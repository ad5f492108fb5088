// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {
    private static Context context;
    private static DatabaseHolder holder;

    public static synchronized void init(FlowConfig config) {
        context = config.context;
        holder = new GeneratedDatabaseHolder();
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("FlowManager.init was not called");
        return context;
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        getContext();
        DatabaseDefinition db = holder.getDatabaseForTable(table);
        // DBFlow throws its InvalidDBConfiguration here, but this stub throws
        // IllegalArgumentException.
        if (db == null) throw new IllegalArgumentException("No database for " + table.getName());
        return db;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).adapters.get(table);
    }
}
