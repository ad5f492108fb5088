/*
 * Adds one INTEGER column named certNum to the ServerSettingConfig table through DBFlow's
 * AlterTableMigration during an upgrade.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/** Version 5 of certDataBase: ServerSettingConfig gains certNum. */
public class Upgrade_5_Migrate extends AlterTableMigration<ServerSettingConfig> {
    public Upgrade_5_Migrate(Class<ServerSettingConfig> table) {
        super(table);
        addColumn(SQLiteType.INTEGER, "certNum");
    }
}
