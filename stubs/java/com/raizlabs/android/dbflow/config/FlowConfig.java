// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

public class FlowConfig {
    final Context context;

    FlowConfig(Context context) { this.context = context.getApplicationContext(); }

    public static class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public FlowConfig build() { return new FlowConfig(context); }
    }
}
