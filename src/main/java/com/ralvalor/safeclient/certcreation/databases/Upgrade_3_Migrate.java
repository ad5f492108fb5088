/*
 * Works the same way as the version 2 migration: the INTEGER column is added when DBFlow runs it,
 * and existing rows get NULL in the new column.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/** Version 3 of certDataBase: ServerSettingConfig gains cert_alg. */
public class Upgrade_3_Migrate extends AlterTableMigration<ServerSettingConfig> {
    public Upgrade_3_Migrate(Class<ServerSettingConfig> table) {
        super(table);
        addColumn(SQLiteType.INTEGER, "cert_alg");
    }
}
