/*
 * Inflates every layout named in LAYOUTS and checks that each listed id resolves, in that layout,
 * to a view of the listed class. Layout and id names are turned into resource ints by reflection
 * on the generated R.layout and R.id classes, so rows stay plain strings. Every mismatch goes into
 * one list that is asserted once at the end, so a single run reports all failing layouts and ids
 * rather than stopping at the first.
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import com.ellaro.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout the code inflates has the views the code looks up in it, of the classes the code casts them to
 *  (activity_sugoi_tv's own views come with MainUI, which sets it as its content). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    static final String CL = "androidx.constraintlayout.widget.ConstraintLayout", TV = "TextView", BT = "Button", ET = "EditText",
            IV = "ImageView", PB = "ProgressBar", GLV = "b00li.widget.GeneralListView", NI = "com.prilelix.view.NavigatorItem";
    /** layout, then pairs of id and class ("." for the layout's root); short names are android.widget classes. */
    static final String[][] LAYOUTS = {
        {"player_view_layout", "tv_no", TV, "tv_name", TV, "ctly_header", CL, "ctly_footer", CL, "tv_type", TV, "tv_endTime", TV, "tv_startTime", TV,
            "iv_channel_logo", IV, "tv_time", TV, "tv_time2", TV, "tv_time3", TV, "epg1", TV, "epg2", TV, "epg3", TV, "pb_progress", PB,
            "tv_thumb", "android.view.View", "big_play", "CheckBox"},
        {"luminance_info", "luminance_progress", PB, "luminance_progress_text", TV},
        {"volume_info", "volume_progress", PB, "volume_progress_text", TV, "volume_image", IV, "volumeMuteInfo", IV},
        {"navigation_bar_layout", ".", CL, "tv_time", TV, "ctly_favorite", NI, "ctly_his", NI, "ctly_settings", NI, "ctly_vips", NI, "glv_navs", GLV},
        {"navigator_recycler_view_item_layout", ".", NI},
        {"main_ui_channel_epg_fragment_layout", ".", CL, "glv_channels", GLV, "glv_epgs", GLV, "glv_dates", GLV, "iv_current_sign", IV},
        {"channel_list_item_layout", "tv_no", TV, "tv_title", TV, "iv_free", IV, "iv_channel_logo", IV, "iv_collect", IV, "tv_current_epg", "b00li.widget.CustomTextView"},
        {"epg_list_item_layout", "iv_living", IV, "tv_time", TV, "tv_title", TV, "tv_type", TV, "iv_collect", IV, "iv_schedule", IV},
        {"epg_title_item_layout", "tv_date", TV},
        {"date_list_item_layout", "tv_week", TV, "tv_date", TV},
        {"com_view_reserved_prompt_widget", ".", CL, "ctly_title", CL, "ctly_content", CL, "ctly_btnlist", CL, "tv_channel", TV, "tv_program", TV,
            "btn_prompt_watch", BT, "btn_prompt_cancel", BT},
        {"activity_toast_custom_view", "tv_toast_value", TV},
        {"alert_dialog", "tv_title", TV, "tv_content", TV, "tv_btn_ok", BT},
        {"ask_widget", "tv_title", TV, "tv_content", TV, "tv_btn_ok", BT, "tv_btn_back", BT},
        {"child_lock_dialog", "password", ET, "tv_btn_ok", BT},
        {"user_login_register_dialog_layout", "pager", "androidx.viewpager.widget.ViewPager", "tv_msg", TV},
        {"user_register_section", "btn_create", BT, "et_code", ET, "et_password", ET, "et_password2", ET},
        {"user_login_section", "btn_login", BT, "et_cid_login", ET, "et_password_login", ET, "tv_forget_pwd", TV, "tv_forget_tips", TV},
        {"collected_record_fragment_layout", ".", CL, "collect_pager", "com.prilelix.view.FragmentViewPager", "tbls_content", "com.prilelix.view.FragmentTabsLayout", "tv_total", TV},
        {"favorite_channel_section", "glv_channels", GLV, "btn_favorite_del", BT, "btn_favorite_empty", BT, "btn_favorite_cancel", BT},
        {"favorite_recorded_section", "glv_videos", GLV, "btn_recored_del", BT, "btn_recored_empty", BT, "btn_recored_cancel", BT},
        {"favorite_reserved_section", "glv_reserveds", GLV, "btn_reserved_del", BT, "btn_reserved_empty", BT, "btn_reserved_cancel", BT},
        {"favorite_channel_item_layout", ".", "com.prilelix.widget.FavoriteChannelItemWidget", "iv_channel_logo", IV, "tv_title", TV, "cb_checked", "CheckBox"},
        {"recorded_channel_item_layout", ".", "com.prilelix.widget.RecordedVodItemWidget", "ctly_iv_box", CL, "iv_recorded_logo", IV, "iv_play_icon", IV,
            "tv_title", TV, "tv_channel", TV, "tv_time", TV, "cb_checked", "CheckBox"},
        {"history_fragment_layout", ".", CL, "tv_total", TV, "btn_history_del", BT, "btn_history_empty", BT, "btn_history_cancel", BT, "glv_history", GLV},
        {"history_vod_item_layout", ".", "com.prilelix.widget.HistoryVodItemWidget", "ctly_iv_box", CL, "iv_recorded_logo", IV, "iv_play_icon", IV,
            "tv_title", TV, "tv_channel", TV, "tv_time", TV, "cb_checked", "CheckBox", "pb_progress", PB},
        {"purchase_fragment_layout", ".", CL, "tv_notice", TV, "glv_prices", GLV, "iv_promotion", IV, "tv_purchase_link", BT, "tv_website_link", BT,
            "tv_btn_buynow", BT, "tv_btn_fillcode", BT},
        {"vip_price_list_item_layout", "tv_current_price", TV, "tv_orgin_price", TV, "tv_discount", TV, "tv_name", TV},
        {"qrcode_dialog", "iv_qrcode", IV},
        {"user_fill_code_dialog", "tv_btn_ok", BT, "tv_btn_back", BT, "et_code", ET, "tv_msg", TV},
        {"user_reset_password_dialog_layout", "et_email", ET, "tv_btn_ok", BT, "tv_btn_back", BT, "tv_msg", TV},
        {"settings_fragment_layout", ".", CL, "setting_pager", "com.prilelix.view.FragmentViewPager", "tbls_settings", "com.prilelix.view.FragmentTabsLayout"},
        {"settings_account_section", "ctly_lic_panel", CL, "ctly_free_panel", CL, "tv_email", TV, "tv_startTime", TV, "tv_expireTime", TV,
            "tv_accountType", TV, "tv_btn_switch", BT, "tv_btn_buy", BT, "tv_btn_ok", BT},
        {"settings_setup_section", "glv_navs", GLV, "ctly_content", CL},
        {"settings_setup_nav_item_layout", ".", "com.prilelix.widget.SettingNavItemWidget", "iv_nav_icon", IV, "tv_nav_title", TV},
        {"settings_decoding_method_layout", ".", CL, "rg_decoding", "RadioGroup", "radio_hard", "RadioButton", "radio_soft", "RadioButton"},
        {"settings_language_layout", ".", CL, "rg_language", "RadioGroup", "radio_en", "RadioButton", "radio_jp", "RadioButton"},
        {"settings_reset_password_layout", ".", CL, "et_oldPwd", ET, "et_password", ET, "et_password2", ET, "tv_btn_ok", BT, "tv_msg", TV},
        {"settings_childlock_layout", ".", CL, "et_AccountPwd", ET, "et_childlock_password", ET, "et_childlock_password2", ET, "tv_btn_ok", BT, "tv_msg", TV},
        {"settings_playing_optimization_layout", ".", CL, "rgtl", "b00li.widget.ToggleRadioGroupTableLayout", "radio_play_auto", "RadioButton",
            "radio_play_tcp", "RadioButton", "radio_play_udp", "RadioButton", "radio_play_multicast", "RadioButton", "tv_notice", TV},
        {"settings_self_diagnosis_layout", ".", CL, "ctly_diagnose", CL, "tv_result", TV, "tv_internet", TV, "tv_server", TV, "tv_protocol", TV, "tv_auth", TV,
            "tv_msg", TV, "tv_btn_ok", BT},
        {"settings_version_update_layout", ".", CL, "ctly_update_line1", CL, "ctly_update_line2", CL, "tv_label_current", TV, "tv_version", TV,
            "tv_label_new", TV, "tv_new_version", TV, "tv_notice", TV, "tv_btn_ok", BT},
        {"settings_system_setup_layout", ".", CL, "tv_btn_settings", BT, "tv_notice", TV},
    };

    /**
     * Each row of LAYOUTS is read as its layout name at index 0, followed by id and class pairs.
     */
    @Test
    public void everyLayoutHasTheViewsTheCodeLooksUp() throws Exception {
        // Inflating under R.style.AppTheme means views that take attributes from the theme get the
        // app's theme rather than the bare application context's.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // Holds one message per failure; the test passes only if it stays empty.
        List<String> wrong = new ArrayList<>();
        for (String[] layout : LAYOUTS) {
            View root;
            try {
                // A layout name missing from R.layout makes getField throw NoSuchFieldException,
                // which lands in the catch below. With a null parent and attachToRoot false, the
                // returned view is the layout's own root, which "." rows check.
                root = inflater.inflate(R.layout.class.getField(layout[0]).getInt(null), null, false);
            } catch (Exception | LinkageError e) {
                // Catching LinkageError as well records class-loading failures of custom view
                // classes, such as NoClassDefFoundError or ExceptionInInitializerError, which are
                // not Exceptions.
                wrong.add(layout[0] + ": " + e);
                // Without a root none of this layout's ids can be looked up, so the rest of its
                // row is skipped.
                continue;
            }
            // Starting at 1 and stepping by 2 puts an id at i and its class at i + 1. A row must
            // therefore hold an even number of entries after the layout name, or layout[i + 1]
            // runs past the end of the array.
            for (int i = 1; i < layout.length; i += 2) {
                // findViewById returns null when the id exists in R.id but not in this layout, and
                // that is reported as "missing". An id name absent from R.id throws out of the
                // test at once instead of being collected.
                View v = layout[i].equals(".") ? root : root.findViewById(R.id.class.getField(layout[i]).getInt(null));
                String cls = layout[i + 1].contains(".") ? layout[i + 1] : "android.widget." + layout[i + 1];
                // isInstance lets a subclass pass, so "android.view.View" accepts any view. A
                // class name that Class.forName cannot load throws out of the test rather than
                // being listed.
                if (v == null || !Class.forName(cls).isInstance(v))
                    wrong.add(layout[0] + "/" + layout[i] + ": " + (v == null ? "missing" : v.getClass().getName()));
            }
        }
        // Comparing against an empty list, rather than asserting the list is empty, makes a
        // failure print every collected message.
        assertEquals(new ArrayList<String>(), wrong);
    }
}
