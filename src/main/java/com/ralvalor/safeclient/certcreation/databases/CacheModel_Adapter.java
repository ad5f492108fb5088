/*
 * Maps CacheModel objects to and from the CacheModel SQLite table for DBFlow. It writes fields
 * into ContentValues or prepared statements, reads them back from a cursor, and supplies the
 * table's SQL. The insert variants leave id out so SQLite assigns it. The full variants bind id
 * first and then reuse the insert binding, shifted by one position. The column order name, type,
 * cardNo, time, selfie must match across the binding methods, both INSERT strings and
 * CacheModel_Table.
 */
package com.ralvalor.safeclient.certcreation.databases;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * DBFlow 模型适配器，负责 CacheModel 与数据库之间的绑定和读取
 */
public final class CacheModel_Adapter extends ModelAdapter<CacheModel> {


  /**
   * Creates an instance of adapter with {@link DatabaseHolder}
   * @param holder
   * @param databaseDefinition
   */
  public CacheModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<CacheModel> getModelClass() {
    return CacheModel.class;
  }

  @Override
  public final String getTableName() {
    return "`CacheModel`";
  }

  @Override
  public final void updateAutoIncrement(CacheModel model, Number id) {
    // Copies the generated key into the model, narrowing the Number to a long.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(CacheModel model) {
    // model.id is autoboxed to a Long, so a model not yet saved reports 0.
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return CacheModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues,  CacheModel model) {

    // Each column is always written, so a null field is stored as SQL NULL instead of being left
    // out of the values.
    if (model.name != null) {
      contentValues.put(CacheModel_Table.name.getCursorKey(),  model.name);
    } else {
      contentValues.putNull(CacheModel_Table.name.getCursorKey());
    }
    if (model.type != null) {
      contentValues.put(CacheModel_Table.type.getCursorKey(),  model.type);
    } else {
      contentValues.putNull(CacheModel_Table.type.getCursorKey());
    }
    if (model.cardNo != null) {
      contentValues.put(CacheModel_Table.cardNo.getCursorKey(),  model.cardNo);
    } else {
      contentValues.putNull(CacheModel_Table.cardNo.getCursorKey());
    }
    if (model.time != null) {
      contentValues.put(CacheModel_Table.time.getCursorKey(),  model.time);
    } else {
      contentValues.putNull(CacheModel_Table.time.getCursorKey());
    }
    if (model.selfie != null) {
      contentValues.put(CacheModel_Table.selfie.getCursorKey(),  model.selfie);
    } else {
      contentValues.putNull(CacheModel_Table.selfie.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, CacheModel model) {

    // id is put first, then the five other columns through bindToInsertValues, giving six values
    // in all.
    contentValues.put(CacheModel_Table.id.getCursorKey(),  model.id);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement,  CacheModel model, int start) {

    // Positions are offsets from start. With start 0, name binds to 1 and selfie to 5, which
    // matches the five placeholders of getInsertStatementQuery.
    if (model.name != null) {
      databaseStatement.bindString(start + 1,  model.name);
    } else {
      databaseStatement.bindNull(start + 1);
    }
    if (model.type != null) {
      databaseStatement.bindString(start + 2,  model.type);
    } else {
      databaseStatement.bindNull(start + 2);
    }
    if (model.cardNo != null) {
      databaseStatement.bindString(start + 3,  model.cardNo);
    } else {
      databaseStatement.bindNull(start + 3);
    }
    if (model.time != null) {
      databaseStatement.bindString(start + 4,  model.time);
    } else {
      databaseStatement.bindNull(start + 4);
    }
    if (model.selfie != null) {
      databaseStatement.bindString(start + 5,  model.selfie);
    } else {
      databaseStatement.bindNull(start + 5);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, CacheModel model) {
    // id takes placeholder 1, so the other columns are bound with start 1 and land on placeholders
    // 2 to 6 of getCompiledStatementQuery.
    databaseStatement.bindLong(1 , model.id);
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `CacheModel`(`name`,`type`,`cardNo`,`time`,`selfie`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `CacheModel`(`id`,`name`,`type`,`cardNo`,`time`,`selfie`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // AUTOINCREMENT makes SQLite give each new row an id larger than any it has used before, so
    // ids are not reused after rows are deleted.
    return "CREATE TABLE IF NOT EXISTS `CacheModel`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`type` TEXT,`cardNo` TEXT,`time` TEXT,`selfie` TEXT);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, CacheModel model) {

    // getColumnIndex returns -1 when the cursor lacks a column. A missing or NULL column then
    // resets the field to its default (0 for id, null for text), overwriting whatever the model
    // held.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getLong(index_id);
    } else {
      model.id = 0;
    }
    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.name = cursor.getString(index_name);
    } else {
      model.name = null;
    }
    int index_type = cursor.getColumnIndex("type");
    if (index_type != -1 && !cursor.isNull(index_type)) {
      model.type = cursor.getString(index_type);
    } else {
      model.type = null;
    }
    int index_cardNo = cursor.getColumnIndex("cardNo");
    if (index_cardNo != -1 && !cursor.isNull(index_cardNo)) {
      model.cardNo = cursor.getString(index_cardNo);
    } else {
      model.cardNo = null;
    }
    int index_time = cursor.getColumnIndex("time");
    if (index_time != -1 && !cursor.isNull(index_time)) {
      model.time = cursor.getString(index_time);
    } else {
      model.time = null;
    }
    int index_selfie = cursor.getColumnIndex("selfie");
    if (index_selfie != -1 && !cursor.isNull(index_selfie)) {
      model.selfie = cursor.getString(index_selfie);
    } else {
      model.selfie = null;
    }
  }

  @Override
  public final boolean exists(CacheModel model, DatabaseWrapper wrapper) {
    // An id of 0 or less counts as not stored and skips the query. Otherwise a COUNT filtered on
    // id decides; for example, id 7 exists only if a row with id 7 is present.
    return model.id > 0 && new Select(Method.count()).from(CacheModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(CacheModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(CacheModel_Table.id.eq( model.id));
    return clause;
  }

  @Override
  public final CacheModel newInstance() {
    return new CacheModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Names that are not columns of this table throw IllegalArgumentException, by way of
    // CacheModel_Table.getProperty.
    return CacheModel_Table.getProperty(name);
  }
}
