// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseDefinition {
    final Map<Class<?>, ModelAdapter<?>> adapters = new LinkedHashMap<>();
    private final Map<Integer, List<Migration>> migrations = new HashMap<>();
    private SQLiteOpenHelper helper;

    protected void addModelAdapter(ModelAdapter<?> adapter, DatabaseHolder holder) {
        holder.putDatabaseForTable(adapter.getModelClass(), this);
        adapters.put(adapter.getModelClass(), adapter);
    }

    protected void addMigration(int version, Migration migration) {
        migrations.computeIfAbsent(version, v -> new ArrayList<>()).add(migration);
    }

    public abstract Class<?> getAssociatedDatabaseClassFile();
    public abstract boolean isForeignKeysSupported();
    public abstract boolean backupEnabled();
    public abstract boolean areConsistencyChecksEnabled();
    public abstract int getDatabaseVersion();
    public abstract String getDatabaseName();

    public String getDatabaseFileName() { return getDatabaseName() + ".db"; }

    /** Opens the database, copying a prepackaged assets/<name>.db first, as DBFlow does. */
    public synchronized DatabaseWrapper getWritableDatabase() {
        if (helper == null) {
            android.content.Context ctx = FlowManager.getContext();
            File file = ctx.getDatabasePath(getDatabaseFileName());
            if (!file.exists()) {
                try (InputStream in = ctx.getAssets().open(getDatabaseFileName())) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                } catch (Exception none) { /* no prepackaged database: created below */ }
            }
            helper = new SQLiteOpenHelper(ctx, getDatabaseFileName(), null, getDatabaseVersion()) {
                // DBFlow runs migrations from version 0 when it creates a database, but this stub
                // starts at version 1, so a migration added for version 0 never runs.
                @Override public void onCreate(SQLiteDatabase db) { migrate(db, 0); }
                @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) { migrate(db, oldV); }
            };
        }
        return new DatabaseWrapper(helper.getWritableDatabase());
    }

    /**
     * DBFlow would also turn on foreign keys, create views, apply backup and consistency-check
     * settings, and run SQL migration files from assets, but this stub ignores all of these.
     */
    private void migrate(SQLiteDatabase sqlite, int from) {
        DatabaseWrapper db = new DatabaseWrapper(sqlite);
        for (ModelAdapter<?> a : adapters.values()) sqlite.execSQL(a.getCreationQuery());
        for (int v = from + 1; v <= getDatabaseVersion(); v++) {
            for (Migration m : migrations.getOrDefault(v, new ArrayList<>())) {
                m.onPreMigrate();
                m.migrate(db);
                m.onPostMigrate();
            }
        }
    }
}
