/* Test-scope helper for the key device stand-ins: after every Robolectric test it runs ShadowKeyWrapper.reset() inside
 * the sandbox, so each test starts like a fresh process (no key singletons, new software keys). */
package com.ralvalor.stub;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class KeyStateReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        try {
            ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
            if (tracker.isClassLoaded("com.ralvalor.key.KeyWrapper"))
                Class.forName(ShadowKeyWrapper.class.getName(), true, sandbox).getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
