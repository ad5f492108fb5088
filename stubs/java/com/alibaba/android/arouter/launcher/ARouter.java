// Stand-in for ARouter's launcher (com.alibaba:arouter-api, not served): routes paths to activities through the
// app's route tables (com.alibaba.android.arouter.routes.ARouter$$Group$$<group>) and injects @Autowired fields
// through the <Class>$$ARouter$$Autowired files. Only the members the project calls.
package com.alibaba.android.arouter.launcher;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {
    private static final ARouter INSTANCE = new ARouter();
    private final Map<String, String> routes = new HashMap<>();

    public static ARouter getInstance() {
        return INSTANCE;
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    /** Destination class of a path, loading its group's table on first use; null when no route matches. */
    public synchronized Class<?> findRoute(String path) {
        String group = path.substring(1, path.indexOf('/', 1));
        if (!routes.containsKey("/" + group + "/")) {
            routes.put("/" + group + "/", "");
            try {
                ((IRouteGroup) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Group$$" + group)
                        .getDeclaredConstructor().newInstance()).loadInto(routes);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        try {
            String cls = routes.get(path);
            return cls == null ? null : Class.forName(cls);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public void inject(Object target) {
        try {
            ((ISyringe) Class.forName(target.getClass().getName() + "$$ARouter$$Autowired")
                    .getDeclaredConstructor().newInstance()).inject(target);
        } catch (ReflectiveOperationException ignored) {
            // no @Autowired fields: nothing to inject
        }
    }

    /** Service lookup: no provider is registered in this app, so every service is absent. */
    public <T> T navigation(Class<? extends T> service) {
        return null;
    }
}
