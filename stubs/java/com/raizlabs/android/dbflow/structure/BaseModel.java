// Stand-in for DBFlow (com.raizlabs.android.dbflow, not served): only the members the generated files and callers use, on the app's real SQLite.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel {
    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> adapter() { return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass()); }

    public void save() { adapter().save(this); }

    public void delete() { adapter().delete(this); }

    public boolean exists() { return adapter().exists(this); }
}
