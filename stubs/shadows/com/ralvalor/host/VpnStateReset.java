/* Test-scope helper for the VPN engine stand-in: after every Robolectric test it runs ShadowSSLVPN.reset() inside the
 * sandbox, so each test starts like a fresh process (no engine left listening, the app's VPN statics at their start). */
package com.ralvalor.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class VpnStateReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        try {
            if (tracker.isClassLoaded("com.ralvalor.safeclient.VpnService") || tracker.isClassLoaded("com.ralvalor.sslvpn.SSLVPN")) {
                Class.forName("com.ralvalor.sslvpn.ShadowSSLVPN", true, Thread.currentThread().getContextClassLoader())
                        .getMethod("reset").invoke(null);
            }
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
