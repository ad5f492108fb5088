// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class ModelAdapter<T> {
    private final DatabaseDefinition db;

    public ModelAdapter(DatabaseDefinition db) { this.db = db; }

    public abstract Class<T> getModelClass();
    public abstract String getTableName();
    public abstract void updateAutoIncrement(T model, Number id);
    public abstract Number getAutoIncrementingId(T model);
    public abstract String getAutoIncrementingColumnName();
    public abstract IProperty[] getAllColumnProperties();
    public abstract void bindToInsertValues(ContentValues values, T model);
    public abstract void bindToContentValues(ContentValues values, T model);
    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);
    public abstract void bindToStatement(DatabaseStatement statement, T model);
    public abstract String getInsertStatementQuery();
    public abstract String getCompiledStatementQuery();
    public abstract String getCreationQuery();
    public abstract void loadFromCursor(Cursor cursor, T model);
    public abstract boolean exists(T model, DatabaseWrapper wrapper);
    public abstract ConditionGroup getPrimaryConditionClause(T model);
    public abstract T newInstance();
    public abstract BaseProperty getProperty(String name);

    private ConditionGroup c(T model) { return getPrimaryConditionClause(model); }

    public DatabaseWrapper getDatabase() { return db.getWritableDatabase(); }

    public boolean exists(T model) { return exists(model, getDatabase()); }

    /**
     * Unlike DBFlow's saver, which falls back to an insert when the update changes no row, this
     * stub does not check the update's result.
     */
    public void save(T model) {
        if (exists(model)) update(model); else insert(model);
    }

    public void insert(T model) {
        DatabaseStatement st = getDatabase().compileStatement(getInsertStatementQuery());
        try {
            bindToInsertStatement(st, model, 0);
            // The row id is stored even when executeInsert returns -1 on failure, whereas DBFlow
            // stores it only when it is above -1.
            updateAutoIncrement(model, st.executeInsert());
        } finally {
            st.close();
        }
    }

    public void update(T model) {
        ContentValues cv = new ContentValues();
        bindToContentValues(cv, model);
        getDatabase().db.updateWithOnConflict(getTableName(), cv, c(model).getQuery(), c(model).getArgs(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(T model) {
        getDatabase().db.delete(getTableName(), c(model).getQuery(), c(model).getArgs());
    }
}
