package com.prilelix.view;

import static b00li.tv.LiveManagerTest.waitFor;
import static com.prilelix.view.Screens.click;
import static com.prilelix.view.Screens.item;
import static com.prilelix.view.Screens.listed;
import static com.prilelix.view.Screens.open;
import static com.prilelix.view.Screens.page;
import static com.prilelix.view.Screens.text;
import static com.prilelix.view.Screens.texts;
import static com.prilelix.view.Screens.toast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import b00li.tv.LanguageText;
import b00li.util.EnvironmentTesting;
import b00li.util.NetWork;
import com.ellaro.R;
import com.prilelix.AppContext;
import com.prilelix.MainUI;
import com.prilelix.SGSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import replacements.ContentServer;
import replacements.LocalServer;

/** J14 and J2's login: the settings screen from the left menu. The setup tab's sections show and store their values,
 *  the account requests are refused, self-diagnosis runs its steps against the replacements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.LEGACY)
public class SettingsFragmentTest {
    /** The settings screen on its setup tab. */
    static View setup(MainUI ui) {
        View screen = open(ui, R.id.ctly_settings);
        page(screen, R.id.setting_pager, 1);
        return screen;
    }

    /** Clicks the setup list's entry at that place; returns the section it shows. */
    static View section(View screen, int index) {
        click(item(screen, R.id.glv_navs, index));
        return screen.findViewById(R.id.ctly_content);
    }

    @Test
    public void decodingPlayingOptimisationAndVersionSections() throws Exception {
        MainUI ui = Screens.start();
        AppContext ctx = ui.getAppContext();
        View screen = setup(ui);
        assertEquals(asList(ui.getResources().getStringArray(R.array.settings_setup_nav_items_text)),
                listed(screen, R.id.glv_navs));

        View decoding = section(screen, 0);
        assertTrue(decoding.<RadioButton>findViewById(R.id.radio_soft).isChecked());
        click(decoding.findViewById(R.id.radio_hard));
        assertTrue(new SGSettings(ui).getBoolean("play.hardware"));

        View network = section(screen, 4);
        assertTrue(network.<RadioButton>findViewById(R.id.radio_play_auto).isChecked());
        click(network.findViewById(R.id.radio_play_udp));
        assertEquals(1, (int) new SGSettings(ui).getNumber("play.network"));

        // the update replacement's version, looked up at the start (the host's network is metered, so no download
        // began); the button starts it
        waitFor(() -> ctx.update().getNewAppInfo() != null);
        View version = section(screen, 6);
        assertEquals(asList("Current version", "1.0", "Latest version", "1.1.0",
                "Placeholder release served by the local update replacement.", "Update"), texts(version));
        click(version.findViewById(R.id.tv_btn_ok));
        assertEquals(ui.getString(R.string.app_update_new_version_downloading), toast());
    }

    @Test
    public void theLanguageSwitchReReadsTheTexts() throws Exception {
        MainUI ui = Screens.start();
        View screen = setup(ui);
        View language = section(screen, 1);
        click(language.findViewById(R.id.radio_jp));
        assertEquals("ja", new SGSettings(ui).getString("app.lang"));
        assertEquals("Japanese", LanguageText.getCurrentLanguage());
        assertEquals(asList("アカウント", "セットアップ", "ログイン", "デコード方式", "言語"), texts(screen).subList(0, 5));
        click(language.findViewById(R.id.radio_en));
        assertEquals("English", LanguageText.getCurrentLanguage());
        assertEquals(asList("Account", "Setup", "Log in", "Decoding method", "Language"), texts(screen).subList(0, 5));
    }

    @Test
    public void theLoginAndTheChildLockPasswordAreRefused() throws Exception {
        MainUI ui = Screens.start();
        View screen = open(ui, R.id.ctly_settings);
        // no account: the account tab offers the login; an empty password is caught before any request
        click(screen.findViewById(R.id.tv_btn_ok));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View login = dialog.getWindow().getDecorView();
        page(login, R.id.pager, 1);
        // the keyboard opens with the focus on a field and stays open as it moves to the next
        ShadowInputMethodManager keyboard = shadowOf(ui.getSystemService(InputMethodManager.class));
        for (int field : new int[] {R.id.et_cid_login, R.id.et_password_login}) {
            login.findViewById(field).requestFocus();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            assertTrue(keyboard.isSoftInputVisible());
        }
        login.<EditText>findViewById(R.id.et_cid_login).setText(Screens.CID);
        View button = login.findViewById(R.id.btn_login);
        click(button);
        assertEquals(ui.getString(R.string.must_set_password), text(login, R.id.tv_msg));
        assertTrue(button.isEnabled());
        // the licence stand-in refuses; the translated error shows
        login.<EditText>findViewById(R.id.et_password_login).setText("secret");
        ShadowLooper.pauseMainLooper(); // the refusal waits for the looper, so the button is seen disabled first
        button.performClick();
        assertFalse(button.isEnabled());
        ShadowLooper.unPauseMainLooper();
        waitFor(button::isEnabled);
        assertEquals("AUTH:Invalid account or password.", text(login, R.id.tv_msg));
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // the child lock needs the account's password checked by the licence server: with no account (none can
        // be made) the check is refused at once, and no lock is saved
        page(screen, R.id.setting_pager, 1);
        View lock = section(screen, 3);
        lock.<EditText>findViewById(R.id.et_AccountPwd).setText("secret");
        lock.<EditText>findViewById(R.id.et_childlock_password).setText("1234");
        lock.<EditText>findViewById(R.id.et_childlock_password2).setText("1234");
        click(lock.findViewById(R.id.tv_btn_ok));
        assertEquals(ui.getString(R.string.setting_account_reset_password_login_msg), toast());
        assertFalse(ui.getAppContext().getChildLock().requireChildLock());
    }

    @Test
    public void diagnosisRunsItsStepsAgainstTheReplacements() throws Exception {
        MainUI ui = Screens.start();
        Screens.productConfig(ui.getAppContext(),
                "{\"vms_host\":\"http://127.0.0.1:18600\",\"vms_rtmfp_host\":\"rtmfp://127.0.0.1:18600\"}");
        View screen = setup(ui);
        View diagnosis = section(screen, 5);
        click(diagnosis.findViewById(R.id.tv_btn_ok));
        waitFor(() -> icon(diagnosis, R.id.tv_auth) != R.drawable.check_before);
        // no outside network here; the content replacement's /stone over HTTP through P2PS, and again through the
        // P2PS stand-in's RTMFP read, which reads the rtmfp:// URL over HTTP; the cloud store's /tvum answers
        assertEquals(asList(R.drawable.check_failed, R.drawable.check_ok, R.drawable.check_ok, R.drawable.check_ok),
                asList(icon(diagnosis, R.id.tv_internet), icon(diagnosis, R.id.tv_server), icon(diagnosis, R.id.tv_protocol),
                        icon(diagnosis, R.id.tv_auth)));
        assertTrue(text(diagnosis, R.id.tv_msg), text(diagnosis, R.id.tv_msg).matches(
                "\n Step 1: No internet connection\n Step 3: HTTP speed \\d+ KB/s\n Step 4: streaming speed \\d+ KB/s"));

        // pressed again, left for another section and opened again while that run goes on (its steps wait on the
        // looper, held until then), the button says it is still running; the run ends on the opened page
        ShadowLooper.pauseMainLooper();
        diagnosis.findViewById(R.id.tv_btn_ok).performClick();
        item(screen, R.id.glv_navs, 0).performClick();
        item(screen, R.id.glv_navs, 5).performClick();
        diagnosis.findViewById(R.id.tv_btn_ok).performClick();
        assertEquals(ui.getString(R.string.setting_diagnose_diagnosing), toast());
        ShadowLooper.unPauseMainLooper();
        waitFor(() -> icon(diagnosis, R.id.tv_auth) == R.drawable.check_ok);

        // pressed again and the settings left for the history while it runs: the run still ends, on the page left
        ShadowLooper.pauseMainLooper();
        diagnosis.findViewById(R.id.tv_btn_ok).performClick();
        ui.findViewById(R.id.ctly_his).performClick();
        ui.getFragmentManager().executePendingTransactions();
        ShadowLooper.unPauseMainLooper();
        waitFor(() -> icon(diagnosis, R.id.tv_auth) == R.drawable.check_ok);
    }

    /** A diagnosis check still running when its EnvironmentTesting is destroyed reports nothing afterwards. */
    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    public void aCheckRunningAtDestroyReportsNothing() throws Exception {
        ContentServer.start();
        EnvironmentTesting env = new EnvironmentTesting();
        List<String> told = new ArrayList<>();
        env.checkServerStatus(LocalServer.ROOT + "/stone", new EnvironmentTesting.OnDiagnoseServerCallBack() {
            @Override
            public void onSuccess() {
                told.add("ok");
            }

            @Override
            public void onFailed(int code, String host, String reason) {
                told.add(reason);
            }
        });
        env.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof NetWork.WorkDetect) t.join(20000);
        ShadowLooper.idleMainLooper();
        assertEquals(asList(), told);
    }

    /** The resource of the result icon at a diagnosis step's left. */
    static int icon(View section, int step) {
        Drawable d = section.<TextView>findViewById(step).getCompoundDrawables()[0];
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }
}
