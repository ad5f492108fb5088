/*
 * Describes a DBFlow database named certDataBase for the CertConfigDataBase class. The constructor
 * registers the adapters for the ServerSettingConfig and CacheModel tables with the shared holder,
 * then adds the upgrade migrations keyed by version. The overrides report fixed settings: version
 * 5, with foreign keys, backup and consistency checks turned off.
 */
package com.raizlabs.android.dbflow.config;

import com.ralvalor.safeclient.certcreation.databases.CertConfigDataBase;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig_Adapter;
import com.ralvalor.safeclient.certcreation.databases.CacheModel_Adapter;
import com.ralvalor.safeclient.certcreation.databases.Upgrade_2_Migrate;
import com.ralvalor.safeclient.certcreation.databases.Upgrade_3_Migrate;
import com.ralvalor.safeclient.certcreation.databases.Upgrade_4_Migrate;
import com.ralvalor.safeclient.certcreation.databases.Upgrade_5_Migrate;

/**
 * Binds the CertConfigDataBase definition to its ServerSettingConfig and CacheModel tables and the
 * migrations keyed by target version.
 */
public final class CertConfigDataBaseCertConfigDataBase_Database extends DatabaseDefinition {
  public CertConfigDataBaseCertConfigDataBase_Database(DatabaseHolder holder) {
    // Each adapter receives this definition along with the holder, which ties its table to
    // certDataBase.
    addModelAdapter(new ServerSettingConfig_Adapter(holder, this), holder);
    addModelAdapter(new CacheModel_Adapter(holder, this), holder);
    // Every migration is built for ServerSettingConfig, and none is added for CacheModel.
    addMigration(4, new Upgrade_4_Migrate(ServerSettingConfig.class));
    addMigration(5, new Upgrade_5_Migrate(ServerSettingConfig.class));
    addMigration(3, new Upgrade_3_Migrate(ServerSettingConfig.class));
    addMigration(2, new Upgrade_2_Migrate(ServerSettingConfig.class));
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return CertConfigDataBase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final int getDatabaseVersion() {
    // Equals 5, the highest migration key registered in the constructor.
    return 5;
  }

  @Override
  public final String getDatabaseName() {
    return "certDataBase";
  }
}
