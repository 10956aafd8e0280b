package com.prilelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import replacements.CloudStore;
import replacements.ContentServer;
import replacements.LicenceServer;
import replacements.PriceServer;
import replacements.StatsServer;
import replacements.UpdateServer;
import welbetor.P2PSService;

/** The host's part of a start under Robolectric: what a device and the outside world give the app, and nothing the
 *  app creates itself. The replacement servers run, the package is signed, and binding the P2P service gets the
 *  binder of the real welbetor.P2PSService (Robolectric binds only to a registered binder). */
public final class Host {
    private Host() {}

    public static Application prepare() throws Exception {
        ContentServer.start();
        CloudStore.start();
        LicenceServer.start();
        PriceServer.start();
        StatsServer.start();
        UpdateServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        P2PSService service = Robolectric.setupService(P2PSService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2PSService.class),
                service.onBind(new Intent(app, P2PSService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return app;
    }
}
