/*
 * Adds one INTEGER column named cityName to the ServerSettingConfig table through DBFlow's
 * AlterTableMigration.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/** Version 4 of certDataBase: ServerSettingConfig gains cityName. */
public class Upgrade_4_Migrate extends AlterTableMigration<ServerSettingConfig> {
    public Upgrade_4_Migrate(Class<ServerSettingConfig> table) {
        super(table);
        // The column is only queued here, and DBFlow issues the ALTER TABLE when it runs the
        // migration.
        addColumn(SQLiteType.INTEGER, "cityName");
    }
}
