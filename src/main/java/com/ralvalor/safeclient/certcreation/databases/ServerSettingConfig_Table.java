/*
 * Holds the column descriptors for the ServerSettingConfig table, one constant per column. It also
 * resolves a column name string to its descriptor. The adapter uses these descriptors for
 * ContentValues keys, the id condition and its full column list, and the content-provider
 * converter resolves names through the same lookup.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class ServerSettingConfig_Table {

  /**
   * Lets a content provider turn a column name into a property; it shares the name matching and
   * the exception of getProperty.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return ServerSettingConfig_Table.getProperty(columnName);
    }
  };

  /**
   * Only id is a LongProperty, which matches the long id field that the adapter binds with
   * bindLong.
   */
  public static final LongProperty id = new LongProperty(ServerSettingConfig.class, "id");

  public static final Property<String> ip = new Property<String>(ServerSettingConfig.class, "ip");

  public static final Property<String> port = new Property<String>(ServerSettingConfig.class, "port");

  public static final IntProperty liveCompany = new IntProperty(ServerSettingConfig.class, "liveCompany");

  public static final IntProperty ocrCompany = new IntProperty(ServerSettingConfig.class, "ocrCompany");

  public static final IntProperty nfcCompany = new IntProperty(ServerSettingConfig.class, "nfcCompany");

  public static final Property<String> nfcServerIP = new Property<String>(ServerSettingConfig.class, "nfcServerIP");

  public static final Property<String> nfcServerPort = new Property<String>(ServerSettingConfig.class, "nfcServerPort");

  public static final IntProperty isSupportCertContentUpdate = new IntProperty(ServerSettingConfig.class, "isSupportCertContentUpdate");

  public static final IntProperty cert_alg = new IntProperty(ServerSettingConfig.class, "cert_alg");

  public static final IntProperty cityName = new IntProperty(ServerSettingConfig.class, "cityName");

  public static final IntProperty certNum = new IntProperty(ServerSettingConfig.class, "certNum");

  /**
   * Returns a new array on each call, with id first and the other columns in table-creation order.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,ip,port,liveCompany,ocrCompany,nfcCompany,nfcServerIP,nfcServerPort,isSupportCertContentUpdate,cert_alg,cityName,certNum};
  }

  public static BaseProperty getProperty(String columnName) {
    // Names are brought to the backtick-quoted form before the switch, so a plain name such as ip
    // ends up matching the "`ip`" case. The matching is case-sensitive, so IP would not match.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`ip`": {
        return ip;
      }
      case "`port`": {
        return port;
      }
      case "`liveCompany`": {
        return liveCompany;
      }
      case "`ocrCompany`": {
        return ocrCompany;
      }
      case "`nfcCompany`": {
        return nfcCompany;
      }
      case "`nfcServerIP`": {
        return nfcServerIP;
      }
      case "`nfcServerPort`": {
        return nfcServerPort;
      }
      case "`isSupportCertContentUpdate`": {
        return isSupportCertContentUpdate;
      }
      case "`cert_alg`": {
        return cert_alg;
      }
      case "`cityName`": {
        return cityName;
      }
      case "`certNum`": {
        return certNum;
      }
      // Any name that is not one of the 12 columns, including a name from another table, ends here
      // instead of returning null.
      default: {
          throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
