// Host stand-in: which of the two programs the phone runs. The main app (target/resources.ap_) or, with -Dapp=tun or
// as AppBuild.Tun, the companion build com.ralvalor.safeclient.tun (target/resources-tun.ap_: the same code under that
// application id, aapt --rename-manifest-package, see pom).
package com.ralvalor.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

public class AppBuild extends RobolectricTestRunner {
    private final boolean tun;

    public AppBuild(Class<?> c) throws InitializationError {
        this(c, "tun".equals(System.getProperty("app")));
    }

    AppBuild(Class<?> c, boolean tun) throws InitializationError {
        super(c);
        this.tun = tun;
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        ManifestFactory main = super.getManifestFactory(config);
        if (!tun) return main;
        ManifestIdentifier id = main.identify(config);
        return c -> new ManifestIdentifier(id.getPackageName(), id.getManifestFile(), id.getResDir(), id.getAssetDir(),
                id.getLibraries(), id.getApkFile().resolveSibling("resources-tun.ap_"));
    }

    /** The companion build, whatever -Dapp says. */
    public static class Tun extends AppBuild {
        public Tun(Class<?> c) throws InitializationError {
            super(c, true);
        }
    }
}
