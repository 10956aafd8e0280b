/*
 * Builds a signed package, starts the licence server and the P2PS service, binds them the way the
 * system would, then logs in with UserLicense2 and expects the login to end in an error with code
 * AUTH rather than in a login.
 */
package b00li.license;

import static b00li.tv.LiveManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacements.LicenceServer;
import welbetor.P2PSMgr;
import welbetor.P2PSService;

/** J20: the old licence front end UserLicense2 runs its requests through P2PS to the licence stand-in, which refuses them. */
@RunWith(RobolectricTestRunner.class)
public class UserLicense2Test {
    @Test
    public void userLicense2LoginIsRefusedThroughP2ps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
        // Gives the app's package one signature and reinstalls it in the shadow package manager,
        // so code that reads the package's signatures finds one.
        pi.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).installPackage(pi);
        List<Object> results = new ArrayList<>();

        // the host binds the P2PS service as Android would
        LicenceServer.start();
        P2PSService svc = Robolectric.setupService(P2PSService.class);
        // Registering the service's binder for its component makes a bindService call for
        // P2PSService return that binder, which is how P2PSMgr reaches svc.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2PSService.class),
                svc.onBind(new Intent(app, P2PSService.class)));
        P2PSMgr mgr = new P2PSMgr(app);
        boolean[] ready = {false};
        // The login must not start before the manager reports the service ready; the one-element
        // array lets the lambda set the flag.
        mgr.setOnServiceReadyListener(() -> ready[0] = true);
        waitFor(() -> ready[0]);
        UserLicense2 license = new UserLicense2(app, mgr, "http://127.0.0.1:18600", "LIVETV");
        license.loginByCid("ABCD123456789", "secret", "", null, new UserLicense2.IOnLogin() {
            public void onError(String code, String msg) {
                results.add(code);
            }

            public void onLogin(UserLicense2.AccountInfo ai) {
                results.add("logged in");
            }
        });
        // Each callback adds one entry, so a single entry means exactly one of onError and onLogin
        // has run.
        waitFor(() -> results.size() == 1);
        assertEquals("AUTH", results.get(0));
        mgr.close();
        svc.onDestroy();
    }
}
