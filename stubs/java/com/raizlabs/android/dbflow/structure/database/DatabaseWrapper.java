// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseWrapper {
    public final SQLiteDatabase db;

    public DatabaseWrapper(SQLiteDatabase db) { this.db = db; }

    public void execSQL(String sql) { db.execSQL(sql); }

    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }

    public DatabaseStatement compileStatement(String sql) { return new DatabaseStatement(db.compileStatement(sql)); }
}
