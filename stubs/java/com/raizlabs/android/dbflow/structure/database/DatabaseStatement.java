// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteStatement;

public class DatabaseStatement {
    private final SQLiteStatement st;

    DatabaseStatement(SQLiteStatement st) { this.st = st; }

    public void bindString(int i, String s) { st.bindString(i, s); }

    public void bindNull(int i) { st.bindNull(i); }

    public void bindLong(int i, long v) { st.bindLong(i, v); }

    public long executeInsert() { return st.executeInsert(); }

    public long simpleQueryForLong() { return st.simpleQueryForLong(); }

    public void close() { st.close(); }
}
