// Stand-in for the AspectJ advice woven around @XdjaPermission methods (no AspectJ weaving in this build): called
// first in such a method, it asks the system for the method's permissions (API 23+); the answer arrives in the
// activity's onRequestPermissionsResult.
package com.ralvalor.aspectjmodule;

import android.app.Activity;
import android.os.Build;

import com.ralvalor.aspectjmodule.annotation.XdjaPermission;

import java.lang.reflect.Method;

public final class XdjaPermissionAspect {
    public static final int REQUEST_CODE = 0x58;

    public static void request(Activity activity, String method) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                XdjaPermission p = m.getAnnotation(XdjaPermission.class);
                if (p != null && m.getName().equals(method)) {
                    activity.requestPermissions(p.permissions(), REQUEST_CODE);
                    return;
                }
            }
        }
    }
}
