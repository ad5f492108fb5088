/*
 * Declares the DBFlow column properties of the CacheModel table and finds them by name for queries
 * and for the adapter. The property array and the name switch both cover the same six columns, id
 * through selfie, so a new column must be added to both.
 */
package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * CacheModel 表的列定义
 */
public final class CacheModel_Table {

  /**
   * Lets a content provider turn a column name into its property by delegating to getProperty.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return getProperty(columnName);
    }
  };

  public static final LongProperty id = new LongProperty(CacheModel.class, "id");

  public static final Property<String> name = new Property<String>(CacheModel.class, "name");

  public static final Property<String> type = new Property<String>(CacheModel.class, "type");

  public static final Property<String> cardNo = new Property<String>(CacheModel.class, "cardNo");

  public static final Property<String> time = new Property<String>(CacheModel.class, "time");

  public static final Property<String> selfie = new Property<String>(CacheModel.class, "selfie");

  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,name,type,cardNo,time,selfie};
  }

  public static BaseProperty getProperty(String columnName) {
    // Names are backtick-quoted first, so both name and `name` match the cases below. For example,
    // "cardNo" becomes "`cardNo`" and returns the cardNo property.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`" : return id;
      case "`name`" : return name;
      case "`type`" : return type;
      case "`cardNo`" : return cardNo;
      case "`time`" : return time;
      case "`selfie`" : return selfie;
      // Any other name ends here, including one that differs only in case, such as "CardNo",
      // because string switch matching is exact.
      default: throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
