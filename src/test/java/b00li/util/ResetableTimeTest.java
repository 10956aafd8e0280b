/*
 * Checks that ResetableTime counts on from the server time given to reset and tells each listener
 * how far that jumps from its own clock. It also checks that destroy stops those calls.
 */
package b00li.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResetableTimeTest {
    @Test
    public void resetCountsOnFromTheServerTimeAndTellsTheJump() {
        ResetableTime time = new ResetableTime();
        List<Long> deltas = new ArrayList<>();
        time.addTimeResetListener(deltas::add);
        assertFalse(time.isValid());

        // The first reset is one hour ahead of the clock, so its jump is 3,600,000.
        long server = time.getTime() + 3_600_000L;
        time.reset(server);
        assertTrue(time.isValid());
        assertEquals(server, time.getTime());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(server + 1500, time.getTime());

        // After 1500 ms the clock reads server + 1500, so resetting back to server is a jump of
        // -1500.
        time.reset(server);
        assertEquals(List.of(3_600_000L, -1500L), deltas);

        time.destroy();
        time.reset(server + 60_000);
        assertEquals(2, deltas.size());
    }
}
