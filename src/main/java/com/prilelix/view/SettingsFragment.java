/*
 * Builds the settings screen as a two-page pager: page 0 shows the signed-in account's license
 * details or a login prompt, and page 1 shows a vertical category list whose selection inflates a
 * sub-layout into one shared content container. The pager's scroll callback records the current
 * page and calls _initTabView, which wires that page. Each sub-layout has an init method that
 * finds its views in ctly_content and binds them to the settings store, the license calls, the
 * update component or the five-step diagnosis chain. Fields such as tv_msg, tv_btn_ok and
 * tv_notice are reassigned by every init method that uses them, so they refer to the most recently
 * bound sub-layout that has them. A license-update listener is registered in onResume and removed
 * in onPause or onDestroy.
 */
package com.prilelix.view;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import b00li.analytics.Grab;
import b00li.analytics.GrabAppUseEvent;
import b00li.analytics.GrabString;
import b00li.listener.IListener;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.util.EnvironmentTesting;
import b00li.util.InputMethodUtil;
import b00li.util.LocaleManager;
import b00li.util.Logger;
import b00li.util.ViewUtil;
import b00li.widget.GeneralListView;
import b00li.widget.ToggleRadioGroupTableLayout;

import com.prilelix.SGSettings;
import com.prilelix.PrileLixApplication;
import com.prilelix.effect.GravityCompoundDrawable;
import com.prilelix.widget.SettingNavItemWidget;
import com.ellaro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

public class SettingsFragment extends BaseFragment
{
    /**
     * Hosts the account and setup pages. Views inside both pages are also looked up directly on
     * the pager by id, so those ids must be unique across the two pages.
     */
    private FragmentViewPager _viewPager;
    /**
     * Page last reported by onPageScrolled, and -1 until the first scroll callback, so neither
     * page is wired before then. The license listener reads it to refresh only while page 0 is
     * current.
     */
    private int _currentPage = -1;

    private FragmentTabsLayout tbls_content;
    private GeneralListView glv_navs;
    private ConstraintLayout ctly_content;
    private RadioGroup rg_decoding;
    private RadioButton radio_hard, radio_soft;
    private RadioGroup rg_language;
    private RadioButton radio_en, radio_jp;
    private EditText et_oldPwd, et_password, et_password2,et_accountPwd,et_childlock_password,et_childlock_password2;
    /**
     * tv_btn_ok is reassigned by the reset-password, child-lock, diagnosis and version-update init
     * methods, and each attaches its own click listener to the button of the layout it just
     * inflated.
     */
    private Button tv_btn_ok,tv_btn_settings;
    /**
     * Shared message line. The password forms show one validation error in it, replacing its text,
     * while the diagnosis appends one line per step through _updateMessage.
     */
    private TextView tv_msg;
    private ToggleRadioGroupTableLayout rgtl;
    private TextView tv_notice;

    private ConstraintLayout ctly_diagnose;


    private TextView tv_result;
    private TextView tv_internet;
    private TextView tv_server;
    private TextView tv_protocol;
    private TextView tv_auth;

    /**
     * Optional hook run when a diagnosis starts, after the running check has passed; when null it
     * is skipped.
     */
    public Runnable onBeginDiagnose;
    /**
     * Path appended to the channel-list host for step 2 and passed with the live-play host to the
     * step 3 and step 4 reads.
     */
    private String _speedTestPath = "/stone";
    /**
     * Set only by a successful step 3 and read by step 4, which turns the protocol row green only
     * when both reads succeeded; _resetDiagnoseStatus clears it before each run.
     */
    private boolean _httpTestSuccess = false;


    private ConstraintLayout ctly_update_line1;
    private TextView tv_label_current;
    private TextView tv_version;
    private ConstraintLayout ctly_update_line2;
    private TextView tv_label_new;
    private TextView tv_new_version;

    /**
     * Rows of the setup navigation list. The list adapter built in _initNavCategory reads this
     * field on every call, so the list is refreshed by replacing the field and calling
     * notifyDataChange.
     */
    private List<CategoryItem> _categorys;

    /**
     * One navigation row: its title, icon resources for the normal and activated state, and the
     * layout inflated into ctly_content when the row is clicked. Resource ids are -1 when the
     * matching resource array has no entry at that index.
     */
    public static class CategoryItem {
        public String itemTitle;
        public int itemIconRes;
        public int itemActivatedItemRes;
        /**
         * Private, but the fragment still reads it because the class is nested. A value below zero
         * makes _setContentView do nothing.
         */
        private int itemContentRes;

        public CategoryItem(){}

        public CategoryItem(String itemTitle, int itemIconRes, int itemActivatedItemRes, int itemContentRes){
            this.itemTitle = itemTitle;
            this.itemIconRes = itemIconRes;
            this.itemActivatedItemRes = itemActivatedItemRes;
            this.itemContentRes = itemContentRes;
        }
    }

    private SGSettings _appSettings;
    /**
     * Runs the network checks of the diagnosis. It is created once in onCreate and reused for
     * every run.
     */
    private EnvironmentTesting _envTest;

    /**
     * Tab list handed to the pager adapter at creation. onLocalChange gives the adapter a freshly
     * built list and does not update this one.
     */
    private List<CustomPagerAdapter.AdapterItem> _tabs;


    @Override
    public void onAttach() {
        super.onAttach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are set here, so they exist before any page or sub-layout is wired. The
        // radio handlers and the init methods read and write the settings store.
        _appSettings = _appCtx.settings();
        _envTest = new EnvironmentTesting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.settings_fragment_layout, container, false);
        _initView(view);
        return view;
    }

    @Override
    public void onLocalChange() {
        // Rebuilds text that depends on the app language: the navigation rows are reloaded from
        // resources and the pager tab titles are regenerated.
        super.onLocalChange();

        // update nav tab
        _categorys = _getNavItemDataSource();
        // Requires glv_navs, which is assigned only after page 1 has been wired by _initTabView.
        glv_navs.notifyDataChange();
        // Reloading rebinds the row views and loses their activated look. So once the refresh
        // finishes, the row at the last activated index is looked up and activated again. onDetach
        // clears this listener.
        glv_navs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
            @Override
            public void onNotifyDataFinish(boolean notifySuccess) {
                if(glv_navs.getLastActivateIndex() != -1) {
                    SettingNavItemWidget activateItem = (SettingNavItemWidget) glv_navs.getItemView(glv_navs.getLastActivateIndex());
                    if (activateItem != null) {
                        activateItem.activateItem(true);
                    }
                }
            }
        });

        // update language
        CustomPagerAdapter adapter = (CustomPagerAdapter) _viewPager.getAdapter();
        if (adapter != null) {
            adapter.setTabsItem(getSettingTabs());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets up only the pager and the tab strip. Page contents are wired later, from the scroll
     * callback.
     */
    private void _initView(ConstraintLayout layout){
        _viewPager = (FragmentViewPager)layout.findViewById(R.id.setting_pager);
        // A limit of 3 keeps both pages attached, so views on the page not shown can still be
        // found by id through the pager.
        _viewPager.setOffscreenPageLimit(3);

        tbls_content = layout.findViewById(R.id.tbls_settings);
        _tabs = getSettingTabs();
        _viewPager.setAdapter(new CustomPagerAdapter( _ctx, _tabs));
        tbls_content.setupWithViewPager(_viewPager, true);
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                _currentPage = position;
                _initTabView();
                Logger.log(Log.VERBOSE, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {
                Logger.log(Log.VERBOSE, "onPageSelected:" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.log(Log.VERBOSE, "onPageScrollStateChanged:" + state);
            }
        });
    }

    /**
     * Exactly two tabs in fixed order. Index 0 is the account section and index 1 the setup
     * section, which is what _initTabView and the license listener rely on.
     */
    private List<CustomPagerAdapter.AdapterItem> getSettingTabs() {
        List<CustomPagerAdapter.AdapterItem> tabs = new ArrayList<>();
        tabs.add(new CustomPagerAdapter.AdapterItem(getResources().getString(R.string.fragment_setting_tab_title_account_text), R.layout.settings_account_section));
        tabs.add(new CustomPagerAdapter.AdapterItem(getResources().getString(R.string.fragment_setting_tab_title_settings_text), R.layout.settings_setup_section));
        return tabs;
    }

    /**
     * Builds rows by index from four parallel resource arrays. The title array sets the count, so
     * a shorter icon or content array yields -1 for the missing entries. The typed arrays are
     * recycled before returning, as TypedArray requires.
     */
    private List<CategoryItem> _getNavItemDataSource(){
        List<CategoryItem> ds = new ArrayList<>();

        String[] titles = getResources().getStringArray(R.array.settings_setup_nav_items_text);
        TypedArray icons = getResources().obtainTypedArray(R.array.settings_setup_nav_item_icon);
        TypedArray activatedIcons = getResources().obtainTypedArray(R.array.settings_setup_nav_item_activated_icon);
        TypedArray contents = getResources().obtainTypedArray(R.array.settings_setup_nav_item_content_res);
        CategoryItem item;
        for(int index = 0; index < titles.length;index ++){
            item = new CategoryItem();
            item.itemTitle = titles[index];
            item.itemIconRes = icons.getResourceId(index, -1);
            item.itemActivatedItemRes = activatedIcons.getResourceId(index, -1);
            item.itemContentRes = contents.getResourceId(index,-1);
            ds.add(item);
        }
        icons.recycle();
        activatedIcons.recycle();
        contents.recycle();
        return ds;
    }

    /**
     * Wires the page at _currentPage. Page 0 refreshes the license panel, page 1 binds the
     * navigation list, and any other value does nothing.
     */
    private void _initTabView(){
        if(_currentPage == 0){
            _updateLicense(0);
            return;
        }
        else if (_currentPage != 1){
            return;
        }
        //  init nav category
        glv_navs = (GeneralListView) _viewPager.findViewById(R.id.glv_navs);
        ctly_content = (ConstraintLayout) _viewPager.findViewById(R.id.ctly_content);
        glv_navs.setItemNormalTextColor(R.color.fragment_cem_date_list_item_tv_text_color);
        glv_navs.setItemActivateTextColor(R.color.main_channel_list_item_activate_color);
        // The list's adapter and orientation are set up only the first time. Later calls only
        // reload the rows and attach the listeners again.
        if(!glv_navs.isInitialize()){
            _initNavCategory();
        }
        // Reloading the rows on every call keeps the titles matched to the current language.
        setNavItemDataSource(_getNavItemDataSource());
        glv_navs.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
            @Override
            public void recyclerviewItemLongClick(View itemView, int position) {
            }
        });
        glv_navs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
            @Override
            public boolean recyclerViewItemClicked(View itemView, int position) {
                // The previously activated row is found by child index among the attached item
                // views and deactivated before the clicked row is activated.
                SettingNavItemWidget cView = (SettingNavItemWidget)glv_navs.getChildAt(glv_navs.getLastActivateIndex());
                if(cView != null){
                    cView.activateItem(false);
                }
                cView = (SettingNavItemWidget)itemView;
                cView.activateItem(true);
                // The clicked row's content layout replaces whatever ctly_content currently holds.
                CategoryItem item = _categorys.get(position);
                _setContentView(item.itemContentRes);
                return true;
            }
        });
    }

    /**
     * Maps a radio id to one settings write, and writes only when the button is now checked.
     * radio_hard and radio_soft write true or false under play.hardware. radio_en and radio_jp
     * write en or ja under app.lang. radio_play_auto, radio_play_tcp, radio_play_udp and
     * radio_play_multicast write -1, 0, 1 and 2 under play.network. Any other id is ignored.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int id = view.getId();
        if (id == R.id.radio_hard) {
            if (checked)
                _appSettings.putBoolean("play.hardware", true);
        } else if (id == R.id.radio_soft) {
            if (checked)
                _appSettings.putBoolean("play.hardware", false);
        } else if (id == R.id.radio_en) {
            if (checked)
                _appSettings.putString("app.lang", "en");
        } else if (id == R.id.radio_jp) {
            if (checked)
                _appSettings.putString("app.lang", "ja");
        } else if (id == R.id.radio_play_auto) {
            if(checked)
                _appSettings.putNumber("play.network", -1);
        } else if (id == R.id.radio_play_tcp) {
            if(checked)
                _appSettings.putNumber("play.network", 0);
        } else if (id == R.id.radio_play_udp) {
            if(checked)
                _appSettings.putNumber("play.network", 1);
        } else if (id == R.id.radio_play_multicast) {
            if(checked)
                _appSettings.putNumber("play.network", 2);
        }
    }

    /**
     * Replaces the row list. When the list view exists it refreshes at once; otherwise the new
     * list is read when the adapter is first built.
     */
    private void setNavItemDataSource(List<CategoryItem> categorys){
        _categorys = categorys;
        if(glv_navs != null){
            glv_navs.notifyDataChange();
        }
    }

    /**
     * Binds the decoding choice. One button is pre-checked from play.hardware, and setChecked does
     * not fire the click listeners, so showing the stored value does not write it back.
     */
    private void initDecodingMethodLayout() {
        rg_decoding = (RadioGroup) ctly_content.findViewById(R.id.rg_decoding);
        radio_hard = (RadioButton) ctly_content.findViewById(R.id.radio_hard);
        radio_soft = (RadioButton) ctly_content.findViewById(R.id.radio_soft);

        radio_hard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        radio_soft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });

        if(_appSettings.getBoolean("play.hardware")) {
            radio_hard.setChecked(true);
        } else {
            radio_soft.setChecked(true);
        }
    }

    /**
     * Any stored language other than en pre-checks radio_jp. equals is called on the stored value,
     * so getString must return non-null for app.lang.
     */
    private void initLanguageLayout() {
        rg_language = (RadioGroup) ctly_content.findViewById(R.id.rg_language);
        String language = _appSettings.getString("app.lang");
        radio_en = (RadioButton) ctly_content.findViewById(R.id.radio_en);
        radio_jp = (RadioButton) ctly_content.findViewById(R.id.radio_jp);

        if(language.equals("en")) {
            radio_en.setChecked(true);
        } else {
            radio_jp.setChecked(true);
        }

        radio_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the locale through LocaleManager, applies the density again for the
                // activity, stores app.lang, and then tells the activity that the language
                // changed.
                LocaleManager.getLanguage(_ctx);
                LocaleManager.setNewLocale(_ctx, "en");
                ((PrileLixApplication) getActivity().getApplication()).applyDensity(getActivity());
                onRadioButtonClicked(view);
                _activity.onLanguageChange();
            }
        });
        radio_jp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
                LocaleManager.setNewLocale(_ctx, "ja");
                ((PrileLixApplication) getActivity().getApplication()).applyDensity(getActivity());
                _activity.onLanguageChange();
            }
        });
    }

    /**
     * Binds the reset-password form. The warning icon is wrapped in GravityCompoundDrawable, and
     * both drawables get the icon's intrinsic size as bounds, because setCompoundDrawables draws
     * nothing for a drawable without bounds.
     */
    private void initResetPasswordLayout() {
        InputMethodUtil.installFocusIME(ctly_content,true);
        et_oldPwd = (EditText) ctly_content.findViewById(R.id.et_oldPwd);
        et_password = (EditText) ctly_content.findViewById(R.id.et_password);
        et_password2 = (EditText) ctly_content.findViewById(R.id.et_password2);
        tv_btn_ok = (Button) ctly_content.findViewById(R.id.tv_btn_ok);

        tv_msg = (TextView) ctly_content.findViewById(R.id.tv_msg);
        Drawable warn = getResources().getDrawable(R.drawable.warning);
        Drawable gravityDrawable = new GravityCompoundDrawable(warn);
        warn.setBounds(0, 0, warn.getIntrinsicWidth(), warn.getIntrinsicHeight());
        gravityDrawable.setBounds(0, 0, warn.getIntrinsicWidth(), warn.getIntrinsicHeight());
        tv_msg.setCompoundDrawables(gravityDrawable, null, null, null);

        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _changePassword();
            }
        });
    }

    /**
     * Same structure as the reset-password form, with the account password and two child-lock
     * fields. OK saves a new child-lock password once the account password is accepted.
     */
    private void initChildLockLayout() {
        InputMethodUtil.installFocusIME(ctly_content,true);
        et_accountPwd = (EditText) ctly_content.findViewById(R.id.et_AccountPwd);
        et_childlock_password = (EditText) ctly_content.findViewById(R.id.et_childlock_password);
        et_childlock_password2 = (EditText) ctly_content.findViewById(R.id.et_childlock_password2);
        tv_btn_ok = (Button) ctly_content.findViewById(R.id.tv_btn_ok);

        tv_msg = (TextView) ctly_content.findViewById(R.id.tv_msg);
        Drawable warn = getResources().getDrawable(R.drawable.warning);
        Drawable gravityDrawable = new GravityCompoundDrawable(warn);
        warn.setBounds(0, 0, warn.getIntrinsicWidth(), warn.getIntrinsicHeight());
        gravityDrawable.setBounds(0, 0, warn.getIntrinsicWidth(), warn.getIntrinsicHeight());
        tv_msg.setCompoundDrawables(gravityDrawable, null, null, null);

        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _changeChildLockPassword();
            }
        });
    }

    /**
     * Every radio button in the table layout reports its click through one listener into
     * onRadioButtonClicked. The stored play.network number is cast to int and used as the tag of
     * the button to check, so button tags must match the values that onRadioButtonClicked writes.
     */
    private void initPlayOptLayout(){
        rgtl = ctly_content.findViewById(R.id.rgtl);
        rgtl.setOnRadioClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        int tag = (int)_appSettings.getNumber("play.network");
        rgtl.checkRadioButtonByTag(tag);

        tv_notice = ctly_content.findViewById(R.id.tv_notice);
    }

    /**
     * Binds the four status rows (internet, server, protocol, auth) and the log line that
     * _diagnoseEnvironment updates.
     */
    private void initDiagnosisLayout() {
        ctly_diagnose = (ConstraintLayout) ctly_content.findViewById(R.id.ctly_diagnose);
        tv_result = (TextView) ctly_content.findViewById(R.id.tv_result);
        tv_internet = (TextView) ctly_content.findViewById(R.id.tv_internet);
        tv_server = (TextView) ctly_content.findViewById(R.id.tv_server);
        tv_protocol = (TextView) ctly_content.findViewById(R.id.tv_protocol);
        tv_auth = (TextView) ctly_content.findViewById(R.id.tv_auth);

        tv_msg = (TextView) ctly_content.findViewById(R.id.tv_msg);

        tv_btn_ok = (Button) ctly_content.findViewById(R.id.tv_btn_ok);
        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(_testing){
                    _appCtx.toast(R.string.setting_diagnose_diagnosing, false);
                    return;
                }
                if(onBeginDiagnose != null){
                    onBeginDiagnose.run();
                }
                // Order matters here. The flag is set first so a second press is rejected. The
                // icons and message are cleared next. The analytics event must exist before step 1
                // starts, because every step callback writes into _diagnoseEvent.
                _testing = true;
                _resetDiagnoseStatus();
                _diagnoseEvent = Grab.getInstance().getAppSession().appUse("diagnose");
                _diagnoseEnvironment(1);
            }
        });

        // Opening the diagnosis page resets the icons and the log. A run still going on keeps its
        // running flag, which its step 5 clears, and reports its later steps on this page.
        _resetDiagnoseStatus();
    }

    /**
     * Shows the installed version name, and the new version name and its notes when the update
     * component has one. With no new version, both rows show the current name and the notice keeps
     * its layout text.
     */
    private void initVersionUpdateLayout() {
        ctly_update_line1 = (ConstraintLayout) ctly_content.findViewById(R.id.ctly_update_line1);
        tv_label_current = (TextView) ctly_content.findViewById(R.id.tv_label_current);
        tv_version = (TextView) ctly_content.findViewById(R.id.tv_version);
        tv_version.setText(_appCtx.update().getCurrentVersionName());

        ctly_update_line2 = (ConstraintLayout) ctly_content.findViewById(R.id.ctly_update_line2);
        tv_label_new = (TextView) ctly_content.findViewById(R.id.tv_label_new);
        tv_new_version = (TextView) ctly_content.findViewById(R.id.tv_new_version);

        tv_notice = (TextView) ctly_content.findViewById(R.id.tv_notice);
        if(_appCtx.update().getNewAppInfo() != null){
            tv_new_version.setText(_appCtx.update().getNewAppInfo().versionName);
            String whatsNew = _appCtx.update().getNewAppInfo().whatsNew;
            if(whatsNew != null){
                tv_notice.setText(whatsNew);
            }
        }
        else {
            tv_new_version.setText(_appCtx.update().getCurrentVersionName());
        }

        tv_btn_ok = (Button) ctly_content.findViewById(R.id.tv_btn_ok);
        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int check = _appCtx.update().checkAndInstallUpdate();
                // 0: already newest, 2: new version downloading
                if(check == 0){
                    _appCtx.toast(R.string.app_update_current_version_newest, false);
                }
                else if(check == 2){
                    _appCtx.toast(R.string.app_update_new_version_downloading, true);
                }
                else{
                    // Any result other than 0 or 2 shows the generic update message.
                    _appCtx.toast(R.string.app_update_msg, false);
                }
            }
        });
    }

    /**
     * Launches the device's system settings screen through Settings.ACTION_SETTINGS, using
     * startActivityForResult with request code 0.
     */
    private void initSystemSettingsLayout() {
        tv_btn_settings = (Button) ctly_content.findViewById(R.id.tv_btn_settings);
        tv_notice = (TextView) ctly_content.findViewById(R.id.tv_notice);

        tv_btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Inflates the chosen layout without a parent, so its root layout attributes are dropped and
     * match-parent params are set explicitly. It replaces the container's children with it, then
     * runs the init method that matches the layout id; a layout with no match is shown but not
     * wired. Negative ids, such as the -1 default for a missing resource entry, are ignored.
     */
    private void _setContentView(int layout){
        if(layout < 0){
            return;
        }
        ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(_ctx).inflate(layout, null);
        ViewGroup.LayoutParams lp = new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        ctly_content.removeAllViews();
        ctly_content.addView(view);
        //init subView
        if(layout == R.layout.settings_decoding_method_layout) {
            initDecodingMethodLayout();
        } else if(layout == R.layout.settings_language_layout) {
            initLanguageLayout();
        } else if(layout == R.layout.settings_reset_password_layout) {
            initResetPasswordLayout();
        } else if(layout == R.layout.settings_childlock_layout) {
            initChildLockLayout();
        }else if(layout == R.layout.settings_playing_optimization_layout){
            initPlayOptLayout();
        } else if(layout == R.layout.settings_self_diagnosis_layout) {
            initDiagnosisLayout();
        } else if(layout == R.layout.settings_version_update_layout) {
            initVersionUpdateLayout();
        } else if(layout == R.layout.settings_system_setup_layout) {
            initSystemSettingsLayout();
        }
    }

    /**
     * Clears the step 3 flag, empties the log and sets all four row icons to the pending image.
     * Null views are skipped, so this can run before the diagnosis page is bound.
     */
    private void _resetDiagnoseStatus(){
        _httpTestSuccess = false;
        if(tv_msg != null){
            tv_msg.setText("");
        }
        _resetResultIcon(tv_internet);
        _resetResultIcon(tv_server);
        _resetResultIcon(tv_protocol);
        _resetResultIcon(tv_auth);
    }

    /**
     * Analytics record of the current run. It is created on the button press, and step 5 finishes
     * it and sets it to null on either outcome, so it is null between runs.
     */
    private GrabAppUseEvent _diagnoseEvent;
    /**
     * Runs one step and, from that step's callback, calls itself with step + 1, so steps run one
     * after another from 1 to 5 whether a step passes or fails. Each step defines its analytics
     * property first and then sets it to OK, a speed, or the failure text. Steps 2 to 4 need a
     * product config; when getProductConfig returns null they start no check and no later step
     * runs.
     */
    private void _diagnoseEnvironment(final int step){
        if(step == 1) {
            //check internet connectivity
            _diagnoseEvent.extra.defineProperty("internet", new GrabString(false));
            // Step 1 checks connectivity. On failure the row shows the failed icon and the log
            // gets the numbered internet error, and the chain still continues.
            _envTest.checkInternet(new EnvironmentTesting.OnDiagnoseInternetCallBack() {
                @Override
                public void onSuccess() {
                    Logger.log(Log.VERBOSE, "Connect internet success");
                    _updateResultUI(true, tv_internet);

                    _diagnoseEvent.extra.setValue("internet", "OK");
                    _diagnoseEnvironment(step + 1);
                }

                @Override
                public void onFailed(String errMessage) {
                    _updateResultUI(false, tv_internet);
                    String message = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
                    message += _ctx.getResources().getString(R.string.fragment_setting_setup_diagonse_check_internet_error_message);
                    _updateMessage(message);
                    _diagnoseEvent.extra.defineProperty("internet", new GrabString(false));
                    _diagnoseEvent.extra.setValue("internet", message);

                    _diagnoseEnvironment(step + 1);
                }
            });
        }
        else if(step == 2){
            //check server status
            _diagnoseEvent.extra.defineProperty("videoServer", new GrabString(false));
            ProductConfig config = _appCtx.getProductConfig();
            if(config != null) {
                // Step 2 probes the channel-list host plus _speedTestPath. For example, a failure
                // with status 404 logs the step prefix formatted with 2, followed by the failure
                // text formatted with 404 and the error message, and then step 3 starts.
                String testUrl = config.getChannelListHost(true) + _speedTestPath;
                _envTest.checkServerStatus(testUrl, new EnvironmentTesting.OnDiagnoseServerCallBack() {
                    @Override
                    public void onSuccess() {
                        Logger.log(Log.VERBOSE, "Connect server statu success");
                        _updateResultUI(true, tv_server);

                        _diagnoseEvent.extra.setValue("videoServer", "OK");
                        _diagnoseEnvironment(step + 1);
                    }

                    @Override
                    public void onFailed(int statusCode, String errMessage, String err) {
                        String message = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
                        message += String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_2_failed_message), String.valueOf(statusCode), errMessage);
                        _updateMessage(message);
                        _updateResultUI(false, tv_server);

                        _diagnoseEvent.extra.setValue("videoServer", message);
                        _diagnoseEnvironment(step + 1);
                    }
                });
            }
        }
        else if(step == 3){
            //read http data
            ProductConfig config = _appCtx.getProductConfig();
            if(config != null) {
                _diagnoseEvent.extra.defineProperty("httpSpeed",new GrabString(false));
                // Built once so that both callbacks can prefix their log line with the step
                // number.
                final String stepText = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
                _envTest.readServerHttp(config.getLivePlayHost(true), _speedTestPath, _appCtx.p2psManager(), new EnvironmentTesting.OnServerHTTPProtocalCallBack() {
                    @Override
                    public void onSuccess(byte[] buf, long speed) {
                        String message = stepText + String.format(_ctx.getResources().getString(R.string.setting_disgnose_http_speed_test_ok), String.valueOf(speed));
                        _updateMessage(message);
                        _httpTestSuccess = true;
                        // The speed is stored with a KBPS suffix; for example, 512 is recorded as
                        // 512KBPS.
                        _diagnoseEvent.extra.setValue("httpSpeed", Long.toString(speed) + "KBPS");
                        _diagnoseEnvironment(step + 1);
                    }

                    @Override
                    public void onFailed(int statusCode, String message) {
                        // Status 401 gets the manager-not-ready message, and every other status
                        // gets the generic HTTP error. Step 3 never changes a row icon.
                        if(statusCode == 401){
                            String message2 = stepText + _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_manager_not_ready);
                            _updateMessage(message2);
                        }
                        else{
                            String message2 = stepText + _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_unkown_error);
                            _updateMessage(message2);
                        }
                        _diagnoseEvent.extra.setValue("httpSpeed", "[" + statusCode + "], msg=[" + message + "]");
                        _diagnoseEnvironment(step + 1);
                    }
                });
            }
        }
        else if(step == 4){
            //read rtmfp data
            ProductConfig config = _appCtx.getProductConfig();
            if(config != null) {
                _diagnoseEvent.extra.defineProperty("rtmfpSpeed",new GrabString(false));
                // Step 4 reads the same path from the live-play host, requested with false instead
                // of step 3's true, through the same p2psManager. Unlike the other steps, its log
                // lines carry no step prefix.
                _envTest.readServerRtmfp(config.getLivePlayHost(false), _speedTestPath, _appCtx.p2psManager(), new EnvironmentTesting.OnServerHTTPProtocalCallBack() {
                    @Override
                    public void onSuccess(byte[] buf, long speed) {
                        String message = String.format(_ctx.getResources().getString(R.string.setting_disgnose_rtmfp_speed_test_ok), String.valueOf(speed));
                        _updateMessage(message);
                        _diagnoseEvent.extra.setValue("rtmfpSpeed", Long.toString(speed) + "KBPS");
                        // The next step starts before the protocol row is updated. The row turns
                        // green only if step 3 also succeeded; otherwise it keeps the pending
                        // icon.
                        _diagnoseEnvironment(step + 1);
                        if(_httpTestSuccess){
                            _updateResultUI(true, tv_protocol);
                        }
                    }

                    @Override
                    public void onFailed(int statusCode, String message) {
                        if(statusCode == 401){
                            String message2 = _ctx.getResources().getString(R.string.setting_diagnose_http_speed_test_manager_not_ready);
                            _updateMessage(message2);
                        }
                        else{
                            String message2 = _ctx.getResources().getString(R.string.setting_diagnose_rtmfp_speed_test_unkown_error);
                            _updateMessage(message2);
                        }
                        // Any step 4 failure marks the protocol row failed, whatever step 3 did.
                        _updateResultUI(false, tv_protocol);
                        _diagnoseEvent.extra.setValue("rtmfpSpeed", "[" + statusCode + "], msg=[" + message + "]");
                        _diagnoseEnvironment(step + 1);
                    }
                });
            }
        }
        else if(step == 5){
            //check authenticate server
            _diagnoseEvent.extra.defineProperty("authServer",new GrabString(false));
            // Step 5 probes the first entry of the user license server array with /tvum appended.
            // Both outcomes end the run by clearing _testing and by finishing and dropping the
            // analytics event, which lets the next press start a new run.
            String testUrl = _ctx.getResources().getStringArray(R.array.user_license_servers)[0] + "/tvum";
            _envTest.checkServerStatus(testUrl, new EnvironmentTesting.OnDiagnoseServerCallBack() {
                @Override
                public void onSuccess() {
                    _updateResultUI(true, tv_auth);
                    _diagnoseEvent.extra.setValue("authServer", "OK");
                    _testing = false;

                    _diagnoseEvent.finish();
                    _diagnoseEvent = null;
                }

                @Override
                public void onFailed(int statusCode, String errMessage, String err) {
                    _updateResultUI(false, tv_auth);
                    String message = String.format(_ctx.getResources().getString(R.string.setting_diagnose_step_prefix), String.valueOf(step));
                    message += String.format(_ctx.getResources().getString(R.string.setting_diagnose_connect_authenticate_error), String.valueOf(statusCode), errMessage);
                    _updateMessage(message);

                    _diagnoseEvent.extra.setValue("authServer", message);
                    _testing = false;
                    _diagnoseEvent.finish();
                    _diagnoseEvent = null;
                }
            });
        }
    }

    /**
     * True from the button press until step 5 reports back. The diagnose button checks it to
     * refuse overlapping runs.
     */
    private boolean _testing = false;
    /**
     * Sets the row's left icon to the OK or failed image, with bounds from its minimum size
     * because setCompoundDrawables needs bounds. A null row is skipped, but the drawable is still
     * loaded.
     */
    private void _updateResultUI(boolean success, TextView v){
        Drawable drawable = null;
        if(success){
            drawable = _ctx.getResources().getDrawable(R.drawable.check_ok);
        }
        else {
            drawable = _ctx.getResources().getDrawable(R.drawable.check_failed);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        if(v != null) {
            v.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Same bounds handling as _updateResultUI, using the pending image that _resetDiagnoseStatus
     * shows before a run.
     */
    private void _resetResultIcon(TextView v){
        Drawable drawable = getResources().getDrawable(R.drawable.check_before);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        if(v != null){
            v.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Appends instead of replacing: each message is added after a newline and a space, so even the
     * first entry after a reset starts on a new line. Null messages are ignored, and tv_msg must
     * already be bound.
     */
    private void _updateMessage(String message){
        if(message == null){
            return;
        }
        String text = tv_msg.getText().toString();
        text += "\n " + message;
        tv_msg.setText(text);
    }

    /**
     * Validates locally in order: old password present, new password present, both new entries
     * equal. The first failure shows its message and stops. Only then is the license service
     * called for the signed-in account; without customer info on the account, a toast asks the
     * user to log in.
     */
    private void _changePassword() {
        String oldPwd = et_oldPwd.getText().toString();
        if(oldPwd.equals("")) {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(R.string.setting_account_origin_password_require);
            return;
        }

        String newPwd = et_password.getText().toString();
        if(newPwd.equals("")) {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(R.string.setting_account_new_password_require);
            return;
        }

        if(!newPwd.equals(et_password2.getText().toString())) {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(R.string.setting_account_new_password_not_matching);
            return;
        }

        // clear warning
        tv_msg.setVisibility(View.GONE);
        TVUMLicense license = _appCtx.license();
        TVUMLicense.AccountInfo ai = license.getCurrentAccountInfo();
        if(ai != null && ai.hasCustomerInfo()) {
            license.changePasswordForCid(ai.cid, oldPwd, newPwd, new TVUMLicense.IOnAPIResult() {
                @Override
                public void onError(String code, String message) {
                    String temp = getResources().getString(R.string.setting_account_reset_password_error_msg);
                    tv_msg.setText(String.format(temp, message));
                    tv_msg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    // After a successful change the account is logged out, a success toast is
                    // shown, and the warning and all three fields are cleared.
                    _appCtx.license().logout();
                    _appCtx.toast(R.string.setting_account_password_change_success, false);
                    // clear input
                    tv_msg.setVisibility(View.GONE);
                    et_oldPwd.setText("");
                    et_password.setText("");
                    et_password2.setText("");
                }
            });
        }
        else{
            _appCtx.toast(R.string.setting_account_reset_password_login_msg, false);
        }
    }

    /**
     * Requires a non-empty account password, but an empty new child-lock password is allowed when
     * both entries match. It is then saved as empty and reported with the cleared message. Nothing
     * is saved until validatePasswordByCid accepts the account password.
     */
    private void _changeChildLockPassword() {
        String oldPwd = et_accountPwd.getText().toString();
        if(oldPwd.equals("")) {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(R.string.fragment_setting_childlock_account_password_incorrect_error);
            return;
        }

        final String newPwd = et_childlock_password.getText().toString();
        if(!newPwd.equals(et_childlock_password2.getText().toString())) {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(R.string.fragment_setting_childlock_password_incorrect_error);
            return;
        }

        // clear warning
        tv_msg.setVisibility(View.GONE);
        TVUMLicense license = _appCtx.license();
        TVUMLicense.AccountInfo ai = license.getCurrentAccountInfo();
        if(ai != null && ai.hasCustomerInfo()) {
            license.validatePasswordByCid(ai.cid, oldPwd, new TVUMLicense.IOnLogin() {
                @Override
                public void onError(String code, String message) {
                    // An AUTH error code shows the account-password message. Any other code shows
                    // the generic error with the service message filled in.
                    if("AUTH".equals(code)){
                        tv_msg.setText(R.string.fragment_setting_childlock_account_password_incorrect_error);
                        tv_msg.setVisibility(View.VISIBLE);
                    }
                    else{
                        String temp = getResources().getString(R.string.setting_account_reset_password_error_msg);
                        tv_msg.setText(String.format(temp, message));
                        tv_msg.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLogin(TVUMLicense.AccountInfo accountInfo) {
                    // newPwd is final so that this callback can read it after the enclosing method
                    // has returned.
                    _appCtx.getChildLock().saveChildLockPassword(newPwd);
                    if(newPwd.isEmpty()){
                        _appCtx.toast(R.string.fragment_setting_childlock_clear, false);
                    }
                    else{
                        _appCtx.toast(R.string.fragment_setting_childlock_ok, false);
                    }
                    // clear input
                    tv_msg.setVisibility(View.GONE);
                    et_accountPwd.setText("");
                    et_childlock_password.setText("");
                    et_childlock_password2.setText("");
                }
            });
        }
        else{
            _appCtx.toast(R.string.setting_account_reset_password_login_msg, false);
        }
    }


    /**
     * Creates the list adapter over _categorys, once. getCount treats a null list as empty, and
     * fillView copies the row's title and both icon resources into the item widget, skipping null
     * rows.
     */
    private void _initNavCategory(){
        glv_navs.setOrientation(RecyclerView.VERTICAL, -1, 0);
        glv_navs.setViewAndData(R.layout.settings_setup_nav_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                return _categorys != null ? _categorys.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return _categorys.get(position);
            }

            @Override
            public void fillView(View view, int position, int viewType) {
                CategoryItem item = _categorys.get(position);
                if(item == null){
                    return;
                }
                SettingNavItemWidget cView = (SettingNavItemWidget) view;
                cView.setTitleText(item.itemTitle);
                cView.setNavIconRes(item.itemIconRes);
                cView.setNavActivatedIconRes(item.itemActivatedItemRes);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Refreshes page 0 for the current account. It returns early when the panels or any detail
     * view are missing, for example before page 0 is attached. action matters only when it equals
     * R.id.tv_btn_ok, which the switch button passes after logout so that the login button takes
     * focus.
     */
    private void _updateLicense(final int action) {
        ConstraintLayout panel_lic = (ConstraintLayout) _viewPager.findViewById(R.id.ctly_lic_panel);
        ConstraintLayout panel_free = (ConstraintLayout) _viewPager.findViewById(R.id.ctly_free_panel);
        if(panel_lic == null || panel_free == null){
            return;
        }
        // An account with customer info shows the license panel with its details; otherwise the
        // free panel with a login button is shown.
        TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
        if(ai != null && ai.hasCustomerInfo()) {
            panel_lic.setVisibility(View.VISIBLE);
            panel_free.setVisibility(View.GONE);
            TextView tv_email = (TextView) _viewPager.findViewById(R.id.tv_email);
            if(tv_email == null){
                return;
            }
            TextView tv_startTime = (TextView) _viewPager.findViewById(R.id.tv_startTime);
            if(tv_startTime == null){
                return;
            }
            TextView tv_expireTime = (TextView) _viewPager.findViewById(R.id.tv_expireTime);
            if(tv_expireTime == null){
                return;
            }
            TextView tv_accountType = (TextView) _viewPager.findViewById(R.id.tv_accountType);
            if(tv_accountType == null){
                return;
            }
            Button tv_switch = (Button) _viewPager.findViewById(R.id.tv_btn_switch);
            if(tv_switch == null){
                return;
            }
            Button tv_buy = (Button) _viewPager.findViewById(R.id.tv_btn_buy);
            if(tv_buy == null){
                return;
            }
            tv_switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _appCtx.license().logout();
                    _updateLicense(R.id.tv_btn_ok);
                }
            });
            tv_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _activity._showSubscription();
                }
            });
            final TVUMLicense.ProductInfo pi = ai.getCurrentProduct();
            tv_email.setText(ai.cid);
            // Times are shown in a fixed zone, independent of the device zone. The integer
            // resource is taken as an offset in seconds and multiplied by 1000 because
            // SimpleTimeZone expects milliseconds.
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(getResources().getInteger(R.integer.app_timezone_offset) * 1000, ""));
            // createTime and expireTime are in seconds, and the 1000L multiplier keeps the product
            // a long; for example, 86400 becomes 86400000 ms, one day after the epoch.
            long seconds = pi.createTime * 1000L;
            cal.setTimeInMillis(seconds);
            // Builds year.month.day hour:minute:second by hand with toTextN widths of 4 and 2.
            // Calendar.MONTH starts at zero, hence the + 1.
            String time = ViewUtil.toTextN(cal.get(Calendar.YEAR), 4) + ".";
            time += ViewUtil.toTextN(cal.get(Calendar.MONTH) + 1, 2) + ".";
            time += ViewUtil.toTextN(cal.get(Calendar.DAY_OF_MONTH), 2) + " ";
            time += ViewUtil.toTextN(cal.get(Calendar.HOUR_OF_DAY), 2) + ":";
            time += ViewUtil.toTextN(cal.get(Calendar.MINUTE), 2) + ":";
            time += ViewUtil.toTextN(cal.get(Calendar.SECOND), 2);
            tv_startTime.setText(time);

            seconds = pi.expireTime * 1000L;
            cal.setTimeInMillis(seconds);
            time = ViewUtil.toTextN(cal.get(Calendar.YEAR), 4) + ".";
            time += ViewUtil.toTextN(cal.get(Calendar.MONTH) + 1, 2) + ".";
            time += ViewUtil.toTextN(cal.get(Calendar.DAY_OF_MONTH), 2) + " ";
            time += ViewUtil.toTextN(cal.get(Calendar.HOUR_OF_DAY), 2) + ":";
            time += ViewUtil.toTextN(cal.get(Calendar.MINUTE), 2) + ":";
            time += ViewUtil.toTextN(cal.get(Calendar.SECOND), 2);
            tv_expireTime.setText(time);
            // A leftTime at or below zero is checked first, so an expired trial shows as expired.
            // Otherwise the trial or vip-type label is shown, each with its own color.
            if(pi.leftTime <= 0){
                tv_accountType.setText(R.string.setting_account_info_expired_type_value);
                tv_accountType.setTextColor(getResources().getColor(R.color.expired));
            }
            else if(pi.trial){
                tv_accountType.setText(R.string.setting_account_info_trail_type_value);
                tv_accountType.setTextColor(getResources().getColor(R.color.white));
            }
            else{
                tv_accountType.setText(R.string.setting_account_info_vip_type_value);
                tv_accountType.setTextColor(getResources().getColor(R.color.navigator_widget_catgory_item_text_focus_color));
            }
        }
        else {
            panel_lic.setVisibility(View.GONE);
            panel_free.setVisibility(View.VISIBLE);
            Button btn_login = (Button) _viewPager.findViewById(R.id.tv_btn_ok);
            if(action == R.id.tv_btn_ok) {
                btn_login.requestFocus();
            }
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _activity.showRegisterLogin();
                }
            });
        }
    }

    /**
     * Handle returned by addLicenseUpdateListener, and -1 while no listener is registered. The -1
     * checks keep registration to one at a time and make removal happen at most once.
     */
    private int _licenseChangeId = -1;

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause. The listener refreshes only while page 0
        // is current, and the direct refresh below covers changes made while paused.
        if(_licenseChangeId == -1){
            _licenseChangeId = _appCtx.license().addLicenseUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    if(_currentPage == 0) {
                        _updateLicense(0);
                    }
                }
            });
        }
        _updateLicense(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(_licenseChangeId != -1){
            _appCtx.license().removeLicenseUpdateListener(_licenseChangeId);
            _licenseChangeId = -1;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the removal from onPause; because onPause resets the id to -1, this acts only if
        // a listener is still registered.
        if(_licenseChangeId != -1){
            _appCtx.license().removeLicenseUpdateListener(_licenseChangeId);
            _licenseChangeId = -1;
        }
    }

    @Override
    public void onDetach() {
        // Drops the refresh-finished listener set in onLocalChange, so the list stops calling back
        // into this fragment once it is detached.
        if(glv_navs != null){
            glv_navs.setOnNotifyDataSetChangedFinishListener(null);
        }
        super.onDetach();
    }
}
