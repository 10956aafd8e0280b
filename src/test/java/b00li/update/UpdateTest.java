/*
 * Simulates an update download cut off halfway. The update info and the first half of the
 * installer file are fetched directly and saved where Update looks for them. Update then resumes,
 * and the test checks the finished file, the Range of the last request and the version it reads. A
 * second start over a half file with one flipped bit must end with the file removed and the update
 * not ready. get fetches with an optional Range header, and waitFor idles the main looper between
 * polls so posted callbacks run.
 */
package b00li.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import b00li.util.BackgroundTask;
import com.ellaro.R;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacements.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void updateIsFetchedInTwoRangedPartsCheckedAndReadyAndABadHashIsRejected() throws Exception {
        UpdateServer.start();
        BackgroundTask.setup(100);
        Context ctx = RuntimeEnvironment.getApplication();
        String url = ctx.getString(R.string.app_update_url) + "&cid=C1"; // as AppContext._initUpdate
        byte[] served = Files.readAllBytes(new File("stubs/data/update/LIVETV.apk").toPath());
        // With 1001 bytes, half is 500: the saved part is bytes=0-499 and the resumed request must
        // be bytes=500-.
        int half = served.length / 2;

        // an earlier run saved the info and the file's first part, then was cut off
        String info = new String(get(url, null), "UTF-8");
        String installer = new JSONObject(info).getString("installer");
        File json = new File(ctx.getFilesDir(), ctx.getPackageName() + ".json");
        File apk = new File(ctx.getFilesDir(), ctx.getPackageName() + ".apk");
        Files.write(json.toPath(), info.getBytes("UTF-8"));
        Files.write(apk.toPath(), get(installer, "bytes=0-" + (half - 1)));

        Update upd = Update.getUpdate(ctx, url);
        assertTrue(upd.needUpdate());
        assertFalse(upd.getReady());
        upd.start();
        waitFor(upd::getReady);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        List<String> ranges = UpdateServer.ranges();
        assertEquals("bytes=" + half + "-", ranges.get(ranges.size() - 1));
        assertEquals("1.1.0", upd.getNewAppInfo().versionName);

        // the part kept from the cut-off run is damaged: the whole file fails its MD5 and is removed
        upd.stop();
        byte[] bad = Arrays.copyOf(served, half);
        // The damaged part keeps the same length as the good one, so only the hash can tell them
        // apart.
        bad[0] ^= 1;
        Files.write(apk.toPath(), bad);
        upd.start();
        waitFor(() -> !upd.getReady());
        assertFalse(apk.exists());
        assertEquals(2, upd.checkAndInstallUpdate()); // not installed: the download goes on later
        upd.stop();
    }

    private static byte[] get(String url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            conn.disconnect();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
