// Stand-in for ARouter's ISyringe (arouter-api, not served): what the $$ARouter$$Autowired files implement.
package com.alibaba.android.arouter.facade.template;

public interface ISyringe {
    void inject(Object target);
}
