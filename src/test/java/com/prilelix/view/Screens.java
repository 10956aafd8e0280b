package com.prilelix.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import b00li.widget.GeneralListView;
import com.ellaro.R;
import com.prilelix.AppContext;
import com.prilelix.Host;
import com.prilelix.MainUI;
import com.prilelix.Show;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** MainUI started as MainUITest starts it (under the legacy looper, whose clock the tests never move, so the start-up
 *  login at 100 ms never opens), and the moves a person makes on its screens. */
final class Screens {
    /** The customer the managers are started for, as they are once the licence gate has passed. */
    static final String CID = "ABCD123456789";

    private Screens() {}

    static MainUI start() throws Exception {
        Host.prepare();
        return Robolectric.buildActivity(MainUI.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an item of the left menu (R.id.ctly_favorite, ctly_his, ctly_settings, ctly_vips); returns the screen. */
    static View open(MainUI ui, int menuItem) {
        ui.findViewById(menuItem).performClick();
        idle();
        return ui.findViewById(com.ellaro.R.id.ctly_container);
    }

    /** Turns a tabbed screen's pager to a page, as its tab does (Robolectric draws no frames, so without the slide). */
    static void page(View screen, int pager, int page) {
        ((ViewPager) screen.findViewById(pager)).setCurrentItem(page, false);
        idle();
    }

    static View item(View screen, int list, int position) {
        return ((GeneralListView) screen.findViewById(list)).getItemView(position);
    }

    /** The box of a picked list item, which shows it ticked. */
    static CheckBox box(View screen, int list, int position) {
        CheckBox box = item(screen, list, position).findViewById(R.id.cb_checked);
        assertTrue(box.isChecked());
        return box;
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void longPress(View v) {
        v.performLongClick();
        idle();
    }

    static List<String> texts(View v) {
        return Show.texts(v);
    }

    /** The texts of a list's items, in order (a deleted item's view may still be fading out among the children). */
    static List<String> listed(View screen, int list) {
        GeneralListView l = screen.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getItemCount(); i++) out.addAll(texts(l.getItemView(i)));
        return out;
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the app's last toast (AppContext.toast puts it in the first child of its view). */
    static String toast() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    /** Gives the app the product config an account brings once past the gate. With no account,
     *  AppContext.getProductConfig() hands every screen its one default ProductConfig; that object takes the
     *  settings in place through its own ProductConfig._initData, as a config read from an account would hold them.
     *  No account, key or reply is made. */
    static void productConfig(AppContext ctx, String json) throws Exception {
        ctx.getProductConfig()._initData(new JSONObject(json));
    }
}
