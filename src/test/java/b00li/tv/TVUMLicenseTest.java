/*
 * Drives TVUMLicense against a local licence server on the loopback address. Login, registration
 * and password-reset requests each come back through a callback as an error code, which
 * translateError turns into text. chargeCid and the validate checks refuse input without a reply
 * from the server. setUp starts the background pool and the server, then gives the app package a
 * signature before the license object is built. Both callbacks append to the shared errors list,
 * and each test waits on that list's size to know a reply has arrived.
 */
package b00li.tv;

import static b00li.tv.LiveManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import b00li.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacements.LicenceServer;

/** J2: account requests reach the licence stand-in and are refused with a translated error; bad input never leaves. */
@RunWith(RobolectricTestRunner.class)
public class TVUMLicenseTest {
    /**
     * Used as both the licence server root and the registration root in the constructor.
     */
    static final String ROOT = "http://127.0.0.1:18600";
    TVUMLicense license;
    /**
     * Filled by the callbacks in arrival order; JUnit makes a new instance for each test, so each
     * test's indexes start at 0.
     */
    final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BackgroundTask.setup(100); // as AppContext does
        LicenceServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
        // The package info gets one signature and is installed again, so later lookups of this
        // package through the package manager return it.
        pi.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).installPackage(pi);
        // as AppContext builds it from user_license_servers[0], app_id and user_license_register
        license = new TVUMLicense(app, null, ROOT, "LIVETV", ROOT);
    }

    TVUMLicense.IOnLogin loginCallback() {
        return new TVUMLicense.IOnLogin() {
            public void onLogin(TVUMLicense.AccountInfo ai) {
                errors.add("logged in");
            }

            public void onError(String code, String msg) {
                errors.add(code);
            }
        };
    }

    @Test
    public void loginRegistrationAndResetAreRefusedWithATranslatedError() throws Exception {
        license.loginByCid("ABCD123456789", "secret", null, null, loginCallback());
        // Each request answers asynchronously, so the test polls until the list reaches the count
        // it expects before reading the entry.
        waitFor(() -> errors.size() == 1);
        assertEquals("AUTH", errors.get(0));
        assertEquals("Invalid account or password.", TVUMLicense.translateError(errors.get(0)));

        license.registerByNo("123456789", "secret", loginCallback());
        waitFor(() -> errors.size() == 2);
        assertEquals("NOTFOUND", errors.get(1));
        assertFalse(TVUMLicense.translateError(errors.get(1)).isEmpty());

        // the one POST: its form body must reach the server
        license.requestPasswordResetLink("someone@example.com", new TVUMLicense.IOnAPIResult() {
            public void onSuccess(JSONObject json) {
                errors.add("sent");
            }

            public void onError(String code, String msg) {
                errors.add(code);
            }
        });
        waitFor(() -> errors.size() == 3);
        assertEquals("NOTFOUND", errors.get(2));
        // None of the three refused requests leaves account info behind.
        assertNull(license.getCurrentAccountInfo());
    }

    @Test
    public void malformedInputIsRefusedBeforeAnyRequest() throws Exception {
        // Four letters then nine digits pass; one digit fewer, a trailing letter, or digits first
        // fail.
        assertTrue(TVUMLicense.validateCid("ABCD123456789"));
        assertTrue(TVUMLicense.validateCid("WXYZ987654321"));
        assertFalse(TVUMLicense.validateCid("ABCD12345678"));
        assertFalse(TVUMLicense.validateCid("ABCD12345678X"));
        assertFalse(TVUMLicense.validateCid("1234ABCDEFGHI"));
        assertTrue(TVUMLicense.validateSN("123456789"));
        assertFalse(TVUMLicense.validateSN("012345678"));
        assertFalse(TVUMLicense.validateSN("12345678a"));
        assertTrue(TVUMLicense.validateAccount("someone@example.com"));
        assertFalse(TVUMLicense.validateAccount("someone"));

        // renewing with a code needs an account first: refused without asking the server
        license.chargeCid("123456789", loginCallback());
        waitFor(() -> errors.size() == 1);
        assertEquals("NO_ACCOUNT_INFO", errors.get(0));
    }
}
