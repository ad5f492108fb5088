// Host stand-in (Robolectric shadow) for android.net.VpnService.Builder, which does not work on the JVM: it keeps
// what the tunnel is built with and establish() hands out one end of a real pipe as the tun interface.
package com.ralvalor.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established interface was built with: "address A/N", "route A/N", "dns A", "allow P", "deny P". */
    public static volatile List<String> established;
    @RealObject
    private VpnService.Builder real;
    private final List<String> config = new ArrayList<>();

    private VpnService.Builder add(String what, String addr, String suffix) {
        try {
            if (!addr.matches("[0-9.:a-fA-F]+")) {
                throw new IllegalArgumentException("Bad address " + addr);
            }
            config.add(what + " " + InetAddress.getByName(addr).getHostAddress() + suffix);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + addr);
        }
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return add("address", address, "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return add("route", address, "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return add("dns", address, "");
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        config.add("allow " + pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        config.add("deny " + pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            established = new ArrayList<>(config);
            return pipe[0];
        } catch (IOException e) {
            return null;
        }
    }
}
