/*
 * Drives Timer subclasses with Robolectric's main looper clock: a single-shot timer whose
 * countdown restarts on stop and start, and a repeating one that stops itself from onTimeout.
 */
package b00li.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private int ticks;
    private boolean activeInTick;

    @Test
    public void singleShotFiresOnceAndIsInactiveInItsTick() {
        // PlayerView's controller timer: 5 s, single shot; stop + start resets the countdown
        Timer t = new Timer() {
            @Override
            protected void onTimeout() {
                ticks++;
                activeInTick = isActive();
            }
        };
        t.setInterval(5000);
        t.setSingleShot(true);
        t.start();
        assertTrue(t.isActive());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        t.stop();
        // Restarting at 4 s moves the tick from 5 s to 9 s, so the next 4 s still give none and
        // the following 1 s gives one.
        t.start();
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(0, ticks);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, ticks);
        // A single-shot timer is already inactive while its onTimeout runs.
        assertFalse(activeInTick);
        assertFalse(t.isActive());
        ShadowLooper.idleMainLooper(20000, TimeUnit.MILLISECONDS);
        assertEquals(1, ticks);
    }

    @Test
    public void stopInsideOnTimeoutCancelsTheNextTick() {
        // AskWidget's countdown: a repeating 1 s timer that stops itself
        Timer t = new Timer() {
            @Override
            protected void onTimeout() {
                if (++ticks == 3)
                    stop();
            }
        };
        t.setInterval(1000);
        t.setSingleShot(false);
        t.start();
        // Ten seconds would give ten ticks at 1000 ms; the count stops at three because stop in
        // the third tick cancels the rest.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks);
        assertFalse(t.isActive());
    }
}
