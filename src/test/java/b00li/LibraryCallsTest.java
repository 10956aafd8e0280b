/*
 * Runs under Robolectric and exercises three library areas end to end. The first test covers the
 * child lock's stored password and its show flag, JSON-to-grab conversion and back, and NetWork's
 * JSON fetch from a local content server and from a host that does not resolve. The second covers
 * UserLicense activation with a fixed package signature. The third covers AppWebView's settings
 * and CustomGridView's layout with three items and then with none. Callbacks and lambdas store
 * asynchronous results in one-slot arrays, and waitFor polls until the slot changes.
 */
package b00li;

import static b00li.tv.LiveManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.TextView;
import b00li.analytics.GrabJSON;
import b00li.analytics.GrabObject;
import b00li.analytics.JSON2Grab;
import b00li.license.UserLicense;
import b00li.movie.ChildLock;
import b00li.util.NetWork;
import b00li.widget.AppWebView;
import b00li.widget.CustomGridView;
import com.ellaro.R;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacements.ContentServer;

/** J20: library calls that nothing in the app uses still do their work. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void movieChildLockJsonToGrabAndJsonFromServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChildLock lock = new ChildLock(ctx, 0);
        assertFalse(lock.getShowChildLock());
        lock.setPassword("1234");
        // A fresh ChildLock on the same context and 0 sees the password, so setPassword keeps it
        // beyond the one object.
        assertTrue(new ChildLock(ctx, 0).hasPassword());
        assertFalse(lock.validatePassword("0000", true));
        // A wrong code is refused before the right one is accepted; after the right one,
        // getShowChildLock reports true.
        assertTrue(lock.validatePassword("1234", true));
        assertTrue(lock.getShowChildLock());

        GrabObject grab = new GrabObject(false);
        JSON2Grab.JSONConvert(new JSONObject("{\"name\":\"x\",\"list\":[1,\"y\"],\"sub\":{\"ok\":true}}"), grab);
        // The number 1 may come back as 1.0 after the round trip through the grab objects, so the
        // replace lets the text compare equal.
        assertEquals("{\"name\":\"x\",\"list\":[1,\"y\"],\"sub\":{\"ok\":true}}",
                GrabJSON.toJSONObject("", grab, false).toString().replace("1.0", "1"));

        ContentServer.start();
        // The local server answers listLives on port 18600; only the code field of its reply is
        // checked.
        assertEquals("OK", new JSONObject(getJSONFromServer("http://127.0.0.1:18600/api?action=listLives&no_epg=1")).getString("code"));
        // a host that does not resolve: the error too comes on the main thread
        String error = getJSONFromServer("http://nowhere.invalid/api");
        assertTrue(error, error.startsWith(UnknownHostException.class.getName()));
    }

    /** NetWork.getJSONFromServer's data, or its error as a string; either must come on the main thread. */
    private static String getJSONFromServer(String url) throws InterruptedException {
        // A one-element array lets the anonymous callback hand its result back, since the callback
        // can only capture effectively final locals.
        String[] body = new String[1];
        new NetWork().getJSONFromServer(url, new NetWork.IDataCallBack() {
            @Override
            public void onData(String data) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                body[0] = data;
            }

            @Override
            public void onError(Exception exception) {
                // An error on the wrong thread becomes a fixed string, so the caller's startsWith
                // check fails with that text as its message.
                body[0] = Looper.myLooper() == Looper.getMainLooper() ? exception.toString() : "off the main thread";
            }
        });
        waitFor(() -> body[0] != null);
        return body[0];
    }

    /** UserLicense's native activation goes through the activation stand-in, which refuses: not found. */
    @Test
    public void userLicenseActivationIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Gives the package a known signature in Robolectric's package manager before UserLicense
        // is built.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        UserLicense license = new UserLicense(ctx, ctx.getResources().getStringArray(R.array.user_license_servers), "LIVETV");
        // The value -2 marks that no answer has come yet; waitFor below stops when the callback
        // writes any other value.
        int[] result = {-2};
        license.setUserLicenseInterface(r -> result[0] = r);
        license.activateWithUID("ABCD123456789");
        waitFor(() -> result[0] != -2);
        assertEquals(UserLicense.AUTHR_RESULT_NOT_FOUND, result[0]);
        assertEquals("notfound", license.activateStatus());
        assertEquals(16, license.getUserMac().length());
        license.close();
    }

    /** The web view keeps a local page's script from other files and origins; the grid takes an item layout whose
     *  root is a plain view, and an empty grid's scroll coming to rest. */
    @Test
    public void appWebViewAndCustomGridView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebSettings ws = new AppWebView(activity).getSettings();
        assertTrue(ws.getJavaScriptEnabled());
        assertFalse(ws.getAllowFileAccessFromFileURLs());
        assertFalse(ws.getAllowUniversalAccessFromFileURLs());

        List<String> items = new ArrayList<>(Arrays.asList("One", "Two", "Three"));
        CustomGridView grid = new CustomGridView(activity);
        grid.setDataAndView(new CustomGridView.IDataList() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int pos) {
                return items.get(pos);
            }

            @Override
            public void fillView(View v, int pos, Object item, boolean newview) {
                ((TextView) v).setText((String) item);
            }
        }, android.R.layout.simple_list_item_1);
        activity.setContentView(grid);
        // measure(0, 0) passes unspecified size specs. layout at 480 by 800 then places the
        // children, so getChildAt(2) is the third item.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals("Three", ((TextView) grid.getChildAt(2)).getText().toString());

        items.clear();
        grid.notifyDataChanged();
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // Once the items are cleared and laid out again, an idle scroll state on the empty grid
        // must not fail, and no children remain.
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, grid.getChildCount());
    }
}
