// Stand-in for ARouter's IRouteGroup (arouter-api, not served): a route table fills path -> activity class name.
package com.alibaba.android.arouter.facade.template;

import java.util.Map;

public interface IRouteGroup {
    void loadInto(Map<String, String> atlas);
}
