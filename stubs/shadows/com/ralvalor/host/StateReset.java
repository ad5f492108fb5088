/* Test-scope helper for the stand-ins: after every Robolectric test it runs their resets inside the sandbox, so each
 * test starts like a fresh process: ShadowKeyWrapper.reset() (no key singletons, new software keys) and
 * ShadowSSLVPN.reset() (no engine left listening, the app's VPN statics at their start). */
package com.ralvalor.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StateReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        if (tracker.isClassLoaded("com.ralvalor.key.KeyWrapper")) {
            reset("com.ralvalor.stub.ShadowKeyWrapper");
        }
        if (tracker.isClassLoaded("com.ralvalor.safeclient.VpnService") || tracker.isClassLoaded("com.ralvalor.sslvpn.SSLVPN")) {
            reset("com.ralvalor.sslvpn.ShadowSSLVPN");
        }
    }

    /** The stand-in's static reset(), as the sandbox's class loader has it. */
    private static void reset(String shadow) {
        try {
            Class.forName(shadow, true, Thread.currentThread().getContextClassLoader()).getMethod("reset").invoke(null);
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
