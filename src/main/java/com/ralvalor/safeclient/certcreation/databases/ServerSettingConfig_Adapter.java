/*
 * Maps ServerSettingConfig objects to and from rows of the ServerSettingConfig SQLite table for
 * the ORM's ModelAdapter. Writes go through either ContentValues or prepared statements, and each
 * has a variant with the id column and one without it, so the database can assign the id. Reads
 * copy cursor columns back into an existing model. Column names and positions all come from
 * ServerSettingConfig_Table and the SQL strings here, so the bind order must match the column
 * order in those strings.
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

public final class ServerSettingConfig_Adapter extends ModelAdapter<ServerSettingConfig> {

  /**
   * The DatabaseHolder argument is not used; only the definition is passed to the base adapter.
   */
  public ServerSettingConfig_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ServerSettingConfig> getModelClass() {
    return ServerSettingConfig.class;
  }

  @Override
  public final String getTableName() {
    // The name is returned already wrapped in backticks, which matches the quoting in the SQL
    // strings below.
    return "`ServerSettingConfig`";
  }

  @Override
  public final void updateAutoIncrement(ServerSettingConfig model, Number id) {
    // Called with the row id after an insert, so the saved model carries the key the database
    // assigned.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ServerSettingConfig model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ServerSettingConfig_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, ServerSettingConfig model) {

    if (model.ip != null) {
      values.put(ServerSettingConfig_Table.ip.getCursorKey(), model.ip);
    } else {
      values.putNull(ServerSettingConfig_Table.ip.getCursorKey());
    }

    if (model.port != null) {
      values.put(ServerSettingConfig_Table.port.getCursorKey(), model.port);
    } else {
      values.putNull(ServerSettingConfig_Table.port.getCursorKey());
    }

    values.put(ServerSettingConfig_Table.liveCompany.getCursorKey(), model.liveCompany);
    values.put(ServerSettingConfig_Table.ocrCompany.getCursorKey(), model.ocrCompany);
    values.put(ServerSettingConfig_Table.nfcCompany.getCursorKey(), model.nfcCompany);

    if (model.nfcServerIP != null) {
      values.put(ServerSettingConfig_Table.nfcServerIP.getCursorKey(), model.nfcServerIP);
    } else {
      values.putNull(ServerSettingConfig_Table.nfcServerIP.getCursorKey());
    }

    if (model.nfcServerPort != null) {
      values.put(ServerSettingConfig_Table.nfcServerPort.getCursorKey(), model.nfcServerPort);
    } else {
      values.putNull(ServerSettingConfig_Table.nfcServerPort.getCursorKey());
    }

    values.put(ServerSettingConfig_Table.isSupportCertContentUpdate.getCursorKey(), model.isSupportCertContentUpdate);
    values.put(ServerSettingConfig_Table.cert_alg.getCursorKey(), model.cert_alg);
    values.put(ServerSettingConfig_Table.cityName.getCursorKey(), model.cityName);
    values.put(ServerSettingConfig_Table.certNum.getCursorKey(), model.certNum);
  }

  @Override
  public final void bindToContentValues(ContentValues values, ServerSettingConfig model) {
    // Adds the id first, then reuses the insert mapping, so ContentValues used for updates also
    // carry the key.
    values.put(ServerSettingConfig_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ServerSettingConfig model, int start) {

    if (model.ip != null) {
      statement.bindString(1 + start, model.ip);
    } else {
      statement.bindNull(1 + start);
    }

    if (model.port != null) {
      statement.bindString(2 + start, model.port);
    } else {
      statement.bindNull(2 + start);
    }

    statement.bindLong(3 + start, model.liveCompany);
    statement.bindLong(4 + start, model.ocrCompany);
    statement.bindLong(5 + start, model.nfcCompany);

    if (model.nfcServerIP != null) {
      statement.bindString(6 + start, model.nfcServerIP);
    } else {
      statement.bindNull(6 + start);
    }

    if (model.nfcServerPort != null) {
      statement.bindString(7 + start, model.nfcServerPort);
    } else {
      statement.bindNull(7 + start);
    }

    statement.bindLong(8 + start, model.isSupportCertContentUpdate);
    statement.bindLong(9 + start, model.cert_alg);
    statement.bindLong(10 + start, model.cityName);
    statement.bindLong(11 + start, model.certNum);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ServerSettingConfig model) {
    // The id goes in slot 1, and start 1 shifts the remaining fields by one: ip lands at 2 and
    // certNum at 12. This matches the 12 placeholders of getCompiledStatementQuery, where id comes
    // first.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Used for inserts without an id; the 11 placeholders line up with bindToInsertStatement
    // called with start 0.
    return "INSERT INTO `ServerSettingConfig`(`ip`,`port`,`liveCompany`,`ocrCompany`,`nfcCompany`,`nfcServerIP`,`nfcServerPort`,`isSupportCertContentUpdate`,`cert_alg`,`cityName`,`certNum`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ServerSettingConfig`(`id`,`ip`,`port`,`liveCompany`,`ocrCompany`,`nfcCompany`,`nfcServerIP`,`nfcServerPort`,`isSupportCertContentUpdate`,`cert_alg`,`cityName`,`certNum`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The id column is an AUTOINCREMENT primary key, the four address fields are TEXT and all the
    // others are INTEGER. IF NOT EXISTS makes repeated creation calls harmless.
    return "CREATE TABLE IF NOT EXISTS `ServerSettingConfig`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`ip` TEXT,`port` TEXT,`liveCompany` INTEGER,`ocrCompany` INTEGER,`nfcCompany` INTEGER,`nfcServerIP` TEXT,`nfcServerPort` TEXT,`isSupportCertContentUpdate` INTEGER,`cert_alg` INTEGER,`cityName` INTEGER,`certNum` INTEGER);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, ServerSettingConfig model) {
    int indexid = cursor.getColumnIndex("id");
    if(indexid != -1 && !cursor.isNull(indexid)) {
      model.id = cursor.getLong(indexid);
    } else {
      model.id = 0;
    }

    int indexip = cursor.getColumnIndex("ip");
    if(indexip != -1 && !cursor.isNull(indexip)) {
      model.ip = cursor.getString(indexip);
    } else {
      model.ip = null;
    }

    int indexport = cursor.getColumnIndex("port");
    if(indexport != -1 && !cursor.isNull(indexport)) {
      model.port = cursor.getString(indexport);
    } else {
      model.port = null;
    }

    int indexliveCompany = cursor.getColumnIndex("liveCompany");
    if(indexliveCompany != -1 && !cursor.isNull(indexliveCompany)) {
      model.liveCompany = cursor.getInt(indexliveCompany);
    } else {
      model.liveCompany = 0;
    }

    int indexocrCompany = cursor.getColumnIndex("ocrCompany");
    if(indexocrCompany != -1 && !cursor.isNull(indexocrCompany)) {
      model.ocrCompany = cursor.getInt(indexocrCompany);
    } else {
      model.ocrCompany = 0;
    }

    int indexnfcCompany = cursor.getColumnIndex("nfcCompany");
    if(indexnfcCompany != -1 && !cursor.isNull(indexnfcCompany)) {
      model.nfcCompany = cursor.getInt(indexnfcCompany);
    } else {
      model.nfcCompany = 0;
    }

    int indexnfcServerIP = cursor.getColumnIndex("nfcServerIP");
    if(indexnfcServerIP != -1 && !cursor.isNull(indexnfcServerIP)) {
      model.nfcServerIP = cursor.getString(indexnfcServerIP);
    } else {
      model.nfcServerIP = null;
    }

    int indexnfcServerPort = cursor.getColumnIndex("nfcServerPort");
    if(indexnfcServerPort != -1 && !cursor.isNull(indexnfcServerPort)) {
      model.nfcServerPort = cursor.getString(indexnfcServerPort);
    } else {
      model.nfcServerPort = null;
    }

    int indexisSupportCertContentUpdate = cursor.getColumnIndex("isSupportCertContentUpdate");
    if(indexisSupportCertContentUpdate != -1 && !cursor.isNull(indexisSupportCertContentUpdate)) {
      model.isSupportCertContentUpdate = cursor.getInt(indexisSupportCertContentUpdate);
    } else {
      model.isSupportCertContentUpdate = 0;
    }

    int indexcert_alg = cursor.getColumnIndex("cert_alg");
    if(indexcert_alg != -1 && !cursor.isNull(indexcert_alg)) {
      model.cert_alg = cursor.getInt(indexcert_alg);
    } else {
      model.cert_alg = 0;
    }

    int indexcityName = cursor.getColumnIndex("cityName");
    if(indexcityName != -1 && !cursor.isNull(indexcityName)) {
      model.cityName = cursor.getInt(indexcityName);
    } else {
      model.cityName = 0;
    }

    int indexcertNum = cursor.getColumnIndex("certNum");
    if(indexcertNum != -1 && !cursor.isNull(indexcertNum)) {
      model.certNum = cursor.getInt(indexcertNum);
    } else {
      model.certNum = 0;
    }
  }

  @Override
  public final boolean exists(ServerSettingConfig model, DatabaseWrapper wrapper) {
    return model.id > 0
     && new Select(Method.count()).from(ServerSettingConfig.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(ServerSettingConfig model) {
    // The row is matched on id alone; no other column takes part in identity.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(ServerSettingConfig_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final ServerSettingConfig newInstance() {
    return new ServerSettingConfig();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return ServerSettingConfig_Table.getProperty(name);
  }
}
