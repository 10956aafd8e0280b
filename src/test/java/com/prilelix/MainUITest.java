package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static b00li.tv.LiveManagerTest.waitFor;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import b00li.tv.Channel;
import b00li.util.BackgroundTask;
import com.prilelix.widget.ChildLockWidget;
import b00li.tv.LiveManagerTest;
import com.ellaro.R;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the app's start through the manifest's Application; then, behind the licence gate, the channel list and a
 *  number key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainUITest {
    private MainUI start() throws Exception {
        Host.prepare();
        return Robolectric.buildActivity(MainUI.class).setup().get();
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void startsWithTheSplashAndALoginThatLeavesNoAccountAndFinishes() throws Exception {
        MainUI ui = start();
        AppContext ctx = ui.getAppContext();
        assertTrue(ui.getApplication() instanceof PrileLixApplication);
        assertSame(ctx, ((PrileLixApplication) ui.getApplication()).initApp(ui));
        // the service came up: _doStart finished job 0 (20 of 70); with no account the channel list waits
        assertEquals(28, ctx.jobProgress().getProgress());
        assertTrue(Show.texts(ui.findViewById(R.id.sv_first)).contains("28%"));

        // the login opens modally 100 ms after the start (under the legacy looper the modal loop returns at once, as
        // a cancel makes it return on a device) and, with still no account, the app finishes
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login != null && login.findViewById(R.id.pager) != null);
        assertTrue(ui.isFinishing());
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void behindTheGateListsTheChannelsANumberKeyMeetsTheLicenceCheckAndARestrictedChannelTheChildLock() throws Exception {
        MainUI ui = start();
        AppContext ctx = ui.getAppContext();
        ctx.liveManager().start(LiveManagerTest.productConfig());
        waitFor(() -> ctx.jobProgress().getProgress() == 100);
        waitFor(() -> Show.texts(ui.findViewById(R.id.glv_channels)).contains("Harbour News"));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.ctly_left).getVisibility());
        assertFalse(ui.loginDialogShown());

        // "1" then Center plays channel 1 at once; with no account the player asks for a login
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(ui.loginDialogShown());

        // past the licence check, a restricted channel asks for the child lock while a password is set
        Channel restricted = null;
        for (int i = 0; i < ctx.liveManager().getChannelCount(); i++)
            if (ctx.liveManager().getChannel(i).isRestrict()) restricted = ctx.liveManager().getChannel(i);
        assertTrue(restricted != null);
        ctx.getChildLock().saveChildLockPassword("1234");
        assertTrue(ctx.getChildLock().requireChildLock());
        ChildLockWidget lock = new ChildLockWidget(ui, ctx);
        lock.show();
        ((EditText) lock.getContentView().findViewById(R.id.password)).setText("0000");
        lock.getContentView().findViewById(R.id.tv_btn_ok).performClick();
        assertTrue(lock.isShowing() && ctx.getChildLock().requireChildLock());
        ((EditText) lock.getContentView().findViewById(R.id.password)).setText("1234");
        lock.getContentView().findViewById(R.id.tv_btn_ok).performClick();
        assertFalse(lock.isShowing() || ctx.getChildLock().requireChildLock());
    }

    /** The process's pool set up again, as each AppContext built calls setup, keeps the first call's eight threads
     *  over the value: a small value set up again is taken, not refused as below the core size. */
    @Test
    public void theBackgroundPoolSetUpAgainKeepsItsHeadroom() {
        BackgroundTask.setup(2);
        BackgroundTask.setup(2);
        BackgroundTask.setup(100); // as AppContext leaves it
    }
}
