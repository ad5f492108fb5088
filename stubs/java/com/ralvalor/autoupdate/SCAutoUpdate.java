// Stand-in for the auto-update library (not served); issue 5 makes it ask the upgrade server.
package com.ralvalor.autoupdate;

import android.content.Context;

public class SCAutoUpdate {
    public static void updateStart(Context context, boolean manual) {
    }
}
