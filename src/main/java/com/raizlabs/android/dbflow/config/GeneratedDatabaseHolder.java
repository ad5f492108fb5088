package com.raizlabs.android.dbflow.config;

/** The database holder DBFlow generates: registers the app's databases. */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    new CertConfigDataBaseCertConfigDataBase_Database(this);
  }
}
