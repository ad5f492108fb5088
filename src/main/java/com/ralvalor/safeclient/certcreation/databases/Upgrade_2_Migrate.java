/*
 * addColumn only records the INTEGER column. AlterTableMigration applies it when DBFlow runs this
 * migration while upgrading certDataBase to version 2.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

/** Version 2 of certDataBase: ServerSettingConfig gains isSupportCertContentUpdate. */
public class Upgrade_2_Migrate extends AlterTableMigration<ServerSettingConfig> {
    public Upgrade_2_Migrate(Class<ServerSettingConfig> table) {
        super(table);
        addColumn(SQLiteType.INTEGER, "isSupportCertContentUpdate");
    }
}
