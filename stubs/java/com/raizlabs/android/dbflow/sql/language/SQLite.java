// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {
    public static Select select(IProperty... props) { return new Select(props); }
}
