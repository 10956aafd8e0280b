/*
 * Shows a three-tab pager of favorite live channels, favorite recorded programs and reserved
 * programs, each as a horizontal list that can be played from or put into a delete mode. Whenever
 * the pager reports a scroll, the current page index is stored and that page's list, buttons and
 * listeners are looked up and wired; each list's data adapter is built only on the first visit.
 * Delete mode is one flag shared by all pages. The channel and recorded pages track picked ids in
 * sets, while the reserved page reads back the check state of its visible item widgets. Update
 * listeners registered on the channel and program managers refresh the lists, and they are removed
 * when the view is destroyed.
 */
package com.prilelix.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import b00li.listener.IListener;
import b00li.tv.Channel;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.FavoriteChannel;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.util.Logger;
import b00li.widget.GeneralListView;

import com.prilelix.widget.FavoriteChannelItemWidget;
import com.prilelix.widget.RecordedVodItemWidget;
import com.ellaro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

/**
 * Extends BaseFragment, from which _appCtx, _ctx and _activity are inherited; they provide the
 * managers, toasts, the pager adapter context and playback.
 */
public class CollectedRecordFragment extends BaseFragment{
    private View _leftFocusView;

    /**
     * Used to find live channels, for channel logos and for matching reserved programs to their
     * recordings.
     */
    private LiveManager _liveManager;
    private FragmentViewPager _viewPager;
    private FragmentTabsLayout tbls_content;
    private List<CustomPagerAdapter.AdapterItem> _tabs;
    private GeneralListView glv_channels;
    private GeneralListView glv_videos;
    private GeneralListView glv_reserveds;
    private Button btn_favorite_del;
    private Button btn_favorite_empty;
    private Button btn_favorite_cancel;
    private Button btn_recored_del;
    private Button btn_recored_empty;
    private Button btn_recored_cancel;
    private Button btn_reserved_cancel;
    private Button btn_reserved_del;
    private Button btn_reserved_empty;
    /**
     * Index of the page last reported by onPageScrolled: 0 is channels, 1 is recorded, 2 is
     * reserved. It stays -1 until the first report, and -1 matches no branch in _initTabView.
     */
    private int _currentPage = -1;
    /**
     * One delete-mode flag for all three pages. _initTabView clears it on every page report, so
     * swiping between tabs drops delete mode.
     */
    private boolean _deleting = false;


    private CollectedProgramManager _collectVodManager;
    private CollectedChannelManager _collectLiveManager;
    /**
     * Ids of the favorite channels picked for deletion. Storing ids instead of positions keeps the
     * picks correct when item views are recycled.
     */
    private Set<String> _selectedChannels = new HashSet<>();
    /**
     * Ids of the favorite recorded programs picked for deletion. _leaveDeleteMode clears this set
     * together with _selectedChannels.
     */
    private Set<String> _selectedRecorded = new HashSet<>();

    /**
     * Registration handles returned by the managers, with -1 meaning not registered. _initView
     * registers only when a handle is -1, and onDestroyView removes the listener and resets the
     * handle, so re-creating the view does not stack listeners.
     */
    private int _collectLiveChangedHandler = -1;
    private int _collectVodChangedHandler = -1;
    /**
     * Formats reserved program start times. Its time zone is set in onCreate from the app's
     * offset, not from the device default.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Shows the item count of the current tab. It stays null until _initView runs.
     */
    private TextView tv_total;

    @Override
    public void onAttach() {
        Logger.log(Log.VERBOSE, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SimpleTimeZone takes a raw offset in milliseconds, so the app offset is treated as
        // seconds: an offset of 28800 gives 28,800,000 ms, which is UTC+8.
        _sdf.setTimeZone(new SimpleTimeZone(_appCtx.getTimeZoneOffset() * 1000, ""));
        Logger.log(Log.VERBOSE, "onCreate");
    }
    //创建主界面布局
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        ConstraintLayout bodyView = (ConstraintLayout) inflater.inflate(R.layout.collected_record_fragment_layout, container, false);
        _initView(bodyView);

        Logger.log(Log.VERBOSE, "onCreateView");
        return bodyView;
    }

    //创建收藏tab布局
    private void _initView(ConstraintLayout layout){
        _viewPager = (FragmentViewPager) layout.findViewById(R.id.collect_pager);
        // With three tabs, a limit of 3 keeps every page attached, so _viewPager.findViewById in
        // _initTabView can reach the views of whichever page is current.
        _viewPager.setOffscreenPageLimit(3);
        tbls_content = layout.findViewById(R.id.tbls_content);
        //和ViewPager关联起来
        tbls_content.setupWithViewPager(_viewPager, true);
        // The order of adds below fixes the page indices that _currentPage is compared with:
        // channels first, then recorded, then reserved.
        _tabs = new ArrayList<>();
        _collectLiveManager = _appCtx.collectedChannels();
        if(_collectLiveChangedHandler == -1){
            //频道管理监听频道收藏动作
            _collectLiveChangedHandler = _collectLiveManager.addFavorChannelsUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    // An update does not redraw the channel list while the user is deleting on
                    // that page, so the checked items stay as the user left them; the delete and
                    // cancel handlers refresh it themselves afterwards.
                    if(glv_channels == null || (_deleting && _currentPage == 0))
                        return;
                    glv_channels.notifyDataChange();
                }
            });
        }

        _collectVodManager = _appCtx.collectedPrograms();
        if(_collectVodChangedHandler == -1){
            //频道管理监听VOD频道收藏动作
            _collectVodChangedHandler = _collectVodManager.addFavorProgramUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    // Same rule for the recorded list on page 1.
                    if(glv_videos == null || (_deleting && _currentPage == 1))
                        return;
                    glv_videos.notifyDataChange();
                }
            });
        }
        _liveManager = _appCtx.liveManager();

        //收藏tab1布局
        CustomPagerAdapter.AdapterItem tab1 = new CustomPagerAdapter.AdapterItem(getResources().getString(R.string.fragment_favorite_tab_title_live_channel_text), R.layout.favorite_channel_section);
        _tabs.add(tab1);
        //收藏tab2布局
        CustomPagerAdapter.AdapterItem tab2 = new CustomPagerAdapter.AdapterItem(getResources().getString(R.string.fragment_favorite_tab_title_recorded_vod_text), R.layout.favorite_recorded_section);
        _tabs.add(tab2);
        CustomPagerAdapter.AdapterItem tab3 = new CustomPagerAdapter.AdapterItem(getResources().getString(R.string.fragment_favorite_tab_title_reserved_vod_text), R.layout.favorite_reserved_section);
        _tabs.add(tab3);
        //根据tab1和tab2生成收藏tab页
        _viewPager.setAdapter(new CustomPagerAdapter(_ctx, _tabs));
        tv_total = (TextView) layout.findViewById(R.id.tv_total);
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //tab页切换监听
                _currentPage = position;
                // This runs on every scroll callback, not just on selection. Each call leaves
                // delete mode and replaces every listener of the page; onPageSelected only logs.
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

    public void setTotalCount(int count){
        // Negative counts are shown as 0.
        if (count < 0)
            count = 0;
        // Guards calls made before _initView has found the text view.
        if(tv_total != null){
            tv_total.setText(String.valueOf(count));
        }
    }

    private void _initTabView(){
        // Runs before any page branch, so picks and delete mode from the previous page are
        // discarded.
        _leaveDeleteMode();

        // Page 0 holds favorite channels. Its views are looked up through the pager, which can
        // find them because every page stays attached.
        if(_currentPage == 0){
            //收藏频道列表
            glv_channels = _viewPager.findViewById(R.id.glv_channels);
            btn_favorite_del = _viewPager.findViewById(R.id.btn_favorite_del);
            btn_favorite_empty = _viewPager.findViewById(R.id.btn_favorite_empty);
            btn_favorite_cancel = _viewPager.findViewById(R.id.btn_favorite_cancel);
            // The data adapter is attached only once per list. The click and button listeners
            // below are reassigned on every call, and each new listener replaces the previous one.
            if(!glv_channels.isInitialize()){
                _initGLVChannels();
            }
            glv_channels.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View view, int position) {
                    // A long click only enters delete mode. When already deleting it does nothing,
                    // and picks change through clicks or checkboxes.
                    if(!_deleting){
                        //进入删除状态
                        _deleting = true;
                        // The pressed item becomes the first pick. A position without a channel
                        // still enters delete mode, just with no pick.
                        FavoriteChannel channel = _collectLiveManager.getFavorChannel(position);
                        if(channel != null)
                            _selectedChannels.add(channel.getId());
                        // Redraws every item so fillView shows the delete state and the check
                        // marks from _selectedChannels.
                        glv_channels.notifyDataChange();
                    }
                }
            });
            //频道列表点击监听
            glv_channels.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View view, int position) {
                    // A position with no channel is ignored but still counts as handled.
                    FavoriteChannel channel = _collectLiveManager.getFavorChannel(position);
                    if(channel == null)
                        return true;
                    FavoriteChannelItemWidget itemWidget = (FavoriteChannelItemWidget)view;
                    // In delete mode a click flips both the id in the set and the widget's check,
                    // so the two stay in step without a redraw. Outside delete mode it plays the
                    // channel by id and name.
                    if(itemWidget.isDeleting()){
                        //删除状态
                        if(_selectedChannels.contains(channel.getId()))
                            _selectedChannels.remove(channel.getId());
                        else
                            _selectedChannels.add(channel.getId());
                        itemWidget.check(!itemWidget.checked());
                    }
                    else {
                        //播放
                        _activity.doPlay(channel.getId(), channel.getName());
                    }
                    return true;
                }
            });
            //频道界面按钮监听-取消
            btn_favorite_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //取消，退出删除状态并刷新频道收藏列表
                    _leaveDeleteMode();
                    // Redraws so that the check marks and delete state disappear from every item.
                    glv_channels.notifyDataChange();
                }
            });
            //频道界面按钮监听-清空选择
            btn_favorite_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only the picks. Delete mode stays on, and the redraw unchecks every
                    // item.
                    _selectedChannels.clear();
                    glv_channels.notifyDataChange();
                }
            });
            //频道界面按钮监听-删除
            btn_favorite_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored outside delete mode, so the button cannot remove anything unless
                    // items could have been picked.
                    if(!_deleting) {
                        return;
                    }
                    if(_selectedChannels.size() != 0){
                        // All picked channels are removed within one begin/commit pair, and the
                        // success toast appears only when at least one id was picked.
                        _collectLiveManager.beginTransaction();
                        for(String chId : _selectedChannels){
                            _collectLiveManager.removeFavorChannel(chId);
                        }
                        _collectLiveManager.commit();
                        _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                    }
                    // Any update notification that arrives while _deleting is still true is
                    // skipped by the listener, so the list is refreshed explicitly after leaving
                    // delete mode.
                    _leaveDeleteMode();
                    glv_channels.notifyDataChange();
                }
            });

            // Sets the total as soon as the tab is shown; later the adapter's getCount keeps it
            // current.
            setTotalCount(_collectLiveManager.getFavorChannelsCount());
        }
        else if(_currentPage == 1){
            //vod界面按钮监听
            glv_videos = _viewPager.findViewById(R.id.glv_videos);
            btn_recored_del = _viewPager.findViewById(R.id.btn_recored_del);
            btn_recored_empty = _viewPager.findViewById(R.id.btn_recored_empty);
            btn_recored_cancel = _viewPager.findViewById(R.id.btn_recored_cancel);
            // Page 1 holds favorite recorded programs, with the same pattern as page 0: one-time
            // adapter setup and listeners replaced on each call.
            if(!glv_videos.isInitialize()){
                _initGLVVideos();
            }
            //vod界面按钮监听-取消
            btn_recored_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _leaveDeleteMode();
                    glv_videos.notifyDataChange();
                }
            });
            //vod界面按钮监听-清空选择
            btn_recored_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _selectedRecorded.clear();
                    glv_videos.notifyDataChange();
                }
            });
            //vod界面按钮监听-删除
            btn_recored_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored outside delete mode, as on the channel page.
                    if(!_deleting)
                        return;

                    if(_selectedRecorded.size() != 0){
                        // Removals are batched in the manager's program transaction, and the
                        // success toast appears only when something was picked.
                        _collectVodManager.beginProgramsTransaction();
                        for(String recordId : _selectedRecorded){
                            _collectVodManager.removeFavorProgram(recordId);
                        }
                        _collectVodManager.commitProgramsTransaction();
                        _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                    }
                    _leaveDeleteMode();
                    glv_videos.notifyDataChange();
                }
            });

            // Unlike the channel page, the list is redrawn even when a long click happens while
            // already deleting.
            glv_videos.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View view, int position) {
                    if(!_deleting){
                        //进入删除状态
                        _deleting = true;
                        FavoriteProgram fprogram = _collectVodManager.getFavorProgram(position);
                        if(fprogram != null){
                            _selectedRecorded.add(fprogram.getId());
                        }
                    }
                    glv_videos.notifyDataChange();
                }
            });

            glv_videos.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View view, int position) {
                    RecordedVodItemWidget itemWidget = (RecordedVodItemWidget)view;
                    FavoriteProgram fprogram = _collectVodManager.getFavorProgram(position);
                    if(fprogram == null)
                        return true;
                    // In delete mode the click flips the id in _selectedRecorded and the widget's
                    // check together. Otherwise the program itself is passed for playback.
                    if(itemWidget.isDeleting()){
                        //删除状态
                        if(_selectedRecorded.contains(fprogram.getId())){
                            _selectedRecorded.remove(fprogram.getId());
                        }
                        else{
                            _selectedRecorded.add(fprogram.getId());
                        }
                        itemWidget.check(!itemWidget.checked());
                    }
                    else {
                        //播放
                        _activity.doPlay(fprogram);
                    }
                    return true;
                }
            });

            // Count of favorite recorded programs for this tab's total.
            setTotalCount(_collectVodManager.getFavorProgramCount());
        }
        else if(_currentPage == 2) {
            //预约界面按钮监听
            glv_reserveds = _viewPager.findViewById(R.id.glv_reserveds);
            btn_reserved_del = _viewPager.findViewById(R.id.btn_reserved_del);
            btn_reserved_empty = _viewPager.findViewById(R.id.btn_reserved_empty);
            btn_reserved_cancel = _viewPager.findViewById(R.id.btn_reserved_cancel);
            // Page 2 holds reserved programs. No id set is kept here; which items are picked is
            // read from each widget's check state, so only visible items can be picked or removed.
            if(!glv_reserveds.isInitialize()) {
                _initGLVReserveds();
            }
            //预约界面按钮监听-取消
            btn_reserved_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _leaveDeleteMode();
                    glv_reserveds.notifyDataChange();
                }
            });
            //预约界面按钮监听-取消可见项的选择
            btn_reserved_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only in delete mode, and only the visible items are unchecked. Delete mode
                    // stays on and no redraw is requested.
                    if(_deleting) {
                        // The range is inclusive: with first 2 and last 5, the items at positions
                        // 2, 3, 4 and 5 are unchecked.
                        int first = glv_reserveds.getFirstVisibleItem();
                        int last =  glv_reserveds.getLastVisibleItem();
                        while(first<=last) {
                            RecordedVodItemWidget itemWidget = (RecordedVodItemWidget) glv_reserveds.getItemView(first);
                            itemWidget.check(false);
                            first++;
                        }
                    }
                }
            });
            //预约界面按钮监听-删除
            btn_reserved_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_deleting) {
                        int first = glv_reserveds.getFirstVisibleItem();
                        int last =  glv_reserveds.getLastVisibleItem();
                        // Tracks whether anything was removed, so the toast appears at most once.
                        boolean removed = false;
                        // From the last visible item up, so that a removal leaves the positions
                        // still to be read in place; the tag may be a RecordedProgram.
                        while(first<=last) {
                            RecordedVodItemWidget itemWidget = (RecordedVodItemWidget) glv_reserveds.getItemView(last);
                            FavoriteProgram fp = _collectVodManager.getReservedProgram(last);
                            if(itemWidget.checked()){
                                // Removal goes by the program's own index rather than its list
                                // position. For visible positions 0 to 3 with 1 and 3 checked, the
                                // loop removes 3, skips 2, removes 1 and skips 0.
                                _collectVodManager.removeReservedProgram(fp.getIndex());
                                removed = true;
                            }
                            last--;
                        }
                        if(removed){
                            _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                        }
                        // Delete mode is left and the list redrawn only when delete mode was on;
                        // otherwise the button does nothing.
                        _leaveDeleteMode();
                        glv_reserveds.notifyDataChange();
                    }
                }
            });

            glv_reserveds.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View view, int position) {
                    RecordedVodItemWidget itemWidget = (RecordedVodItemWidget)view;
                    // Here a long click toggles delete mode, so a second long click leaves it. The
                    // picks on the widgets are not cleared by this toggle.
                    _deleting = !_deleting;
                    glv_reserveds.notifyDataChange();
                    // The pressed item is checked right after the redraw is requested, so it
                    // starts as the first pick.
                    if(itemWidget != null)
                        itemWidget.check(true);
                }
            });

            glv_reserveds.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View view, int position) {
                    RecordedVodItemWidget itemWidget = (RecordedVodItemWidget)view;
                    // In delete mode a click only flips the widget's check, because no selection
                    // set exists for this page.
                    if(itemWidget.isDeleting()){
                        //删除状态
                        itemWidget.check(!itemWidget.checked());
                    }
                    else {
                        //播放
                        Object tag = itemWidget.getTag();
                        // fillView stores a RecordedProgram as the tag only when a playable
                        // recording was found; otherwise the tag is the reservation and a toast is
                        // shown instead of playing.
                        if (tag instanceof RecordedProgram) {
                            RecordedProgram program = (RecordedProgram) tag;
                            _activity.doPlay(program);
                        } else
                            _appCtx.toast(R.string.fragment_channel_epg_list_vod_not_create, false);
                    }
                    return true;
                }
            });

            // Count of reserved programs for this tab's total.
            setTotalCount(_collectVodManager.getReservedProgramCount());
        }
    }

    private void _leaveDeleteMode(){
        // Clears both sets whatever the current page is, because only one page can be in delete
        // mode at a time.
        _deleting = false;
        _selectedChannels.clear();
        _selectedRecorded.clear();
    }

    private void _initGLVReserveds(){
        // Unlike the other two lists, the reserved list sets no back view or left-to-outside
        // behavior, and its getCount does not update the total.
        glv_reserveds.setOrientation(RecyclerView.HORIZONTAL, 4, 0);
        glv_reserveds.setViewAndData(R.layout.recorded_channel_item_layout,
                new GeneralListView.IDataList() {
                    @Override
                    public int getCount() {
                        return _collectVodManager.getReservedProgramCount();
                    }

                    @Override
                    public Object getItem(int position) {
                        return _collectVodManager.getReservedProgram(position);
                    }

                    @Override
                    public void fillView(final View view, final int position, int viewType) {
                        // A position without a reservation leaves the recycled view as it was.
                        ReservedProgram reservedProgram = _collectVodManager.getReservedProgram(position);
                        if(reservedProgram == null)
                            return;
                        final RecordedVodItemWidget itemWidget = (RecordedVodItemWidget)view;
                        // The channel is matched by id and name, then the recording by the
                        // reservation's start time and name.
                        Channel channel = _liveManager.findChannel(reservedProgram.getChannelId(), reservedProgram.getChannelName());
                        RecordedProgram rp = null;
                        if(channel != null){
                            rp = channel.findProgram(reservedProgram.getProgramTime(), reservedProgram.getName());
                        }
                        // The item counts as playable only when a recording exists and its play
                        // path is not empty. A playable item shows the recording's logo and a play
                        // icon; any other item shows the placeholder image.
                        if(rp != null && !"".equals(rp.getPlayPath())){
                            itemWidget.setVideoImage(rp.getLogoUrl());
                            itemWidget.showPlayIcon(true);
                            // The tag is what the click listener inspects to decide between
                            // playback and the toast.
                            view.setTag(rp);
                        }
                        else{
                            itemWidget.setVideoImageRes(R.drawable.reserved_icon_example);
                            itemWidget.showPlayIcon(false);
                            view.setTag(reservedProgram);
                        }
                        itemWidget.setText(reservedProgram.getName());
                        itemWidget.setTimeText(getProgramTimeStr(reservedProgram));

                        // Only the delete state is set here, not the check mark; check marks on
                        // this page are set only by the click, long-click and button handlers.
                        itemWidget.setDeleteState(_deleting);
                        itemWidget.setChannelName(reservedProgram.getChannelName());

                    }
                });
    }

    private String getProgramTimeStr(ReservedProgram reservedProgram){
        // Program time is in seconds; multiplying by 1000L gives milliseconds as a long, so
        // 1,000,000,000 s becomes 1,000,000,000,000 ms before formatting.
        return _sdf.format(new Date(reservedProgram.getProgramTime() * 1000L));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No key handling of its own; the base class decides.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setLeftFocusView(View view) {
        // A null view is ignored, so the previous view is kept.
        if(view != null)
            _leftFocusView = view;
    }

    private void _initGLVVideos(){
        glv_videos.setOrientation(RecyclerView.HORIZONTAL, 4, 0);
        // The back view is the recorded page's delete button.
        glv_videos.setBackView(btn_recored_del);
        glv_videos.setLeftToOutSide(true);
        glv_videos.setViewAndData(R.layout.recorded_channel_item_layout,
                new GeneralListView.IDataList() {
                    @Override
                    public int getCount() {
                        // Counting also refreshes the total, but only while the recorded tab is
                        // current, so the channel tab's total is not overwritten.
                        int count = _collectVodManager.getFavorProgramCount();
                        if(_currentPage == 1)
                            setTotalCount(count);
                        return count;
                    }

                    @Override
                    public Object getItem(int position) {
                        return _collectVodManager.getFavorProgram(position);
                    }

                    @Override
                    public void fillView(final View view, final int position, int viewType) {
                        //收藏的VOD回看节目
                        final FavoriteProgram fprogram = _collectVodManager.getFavorProgram(position);
                        if(fprogram != null) {
                            final RecordedVodItemWidget itemWidget = (RecordedVodItemWidget)view;
                            itemWidget.setText(fprogram.getName());
                            itemWidget.setDeleteState(_deleting);
                            itemWidget.setChannelName(fprogram.getChannelName());
                            // The thumbnail uses the duplicate video id when there is one,
                            // otherwise the program's own id.
                            String dupVid = fprogram.getDupVid();
                            if(dupVid == null || dupVid.length() == 0)
                                dupVid = fprogram.getId();
                            // With no dupVid and an id of abc, the image URL is the record play
                            // host followed by
                            // /query/abc.jpg?type=vod&thumbnail=thumbnail_small.jpg.
                            itemWidget.setVideoImage(_appCtx.getProductConfig().getRecordPlayHost(true) + "/query/" + dupVid + ".jpg?type=vod&thumbnail=thumbnail_small.jpg");
                            // The check mark comes from the id set, so a recycled widget shows the
                            // state of the program it now displays.
                            itemWidget.check(_selectedRecorded.contains(fprogram.getId()));

                            // The position is stored on the widget because the checkbox handler is
                            // created once per widget and must read the current position when
                            // clicked.
                            itemWidget.setPosition(position);
                            // The handler is added only if none exists, so rebinding a recycled
                            // widget never stacks handlers.
                            if(!itemWidget.checkBoxHasOnClickHandlers())
                                itemWidget.setCheckBoxClickHandler(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Outside delete mode, checkbox clicks leave the selection
                                        // unchanged. The checkbox has already toggled itself; the
                                        // selection follows it.
                                        if(_deleting) {
                                            FavoriteProgram fp = _collectVodManager.getFavorProgram(itemWidget.getPosition());
                                            if(fp != null && itemWidget.checked())
                                                _selectedRecorded.add(fp.getId());
                                            else if(fp != null)
                                                _selectedRecorded.remove(fp.getId());
                                        }
                                    }
                                });

                        }
                    }
                });
    }

    private void _initGLVChannels(){
        // The back view is the channel page's delete button.
        glv_channels.setBackView(btn_favorite_del);
        glv_channels.setLeftToOutSide(true);
        glv_channels.setOrientation(RecyclerView.HORIZONTAL, 4, 0);
        glv_channels.setViewAndData(R.layout.favorite_channel_item_layout,
                new GeneralListView.IDataList() {
                    @Override
                    public int getCount() {
                        // Returns 0 before the manager is set. Otherwise it updates the total only
                        // while the channel tab is current.
                        if(_collectLiveManager != null){
                            int count = _collectLiveManager.getFavorChannelsCount();
                            if(_currentPage == 0)
                                setTotalCount(count);
                            return count;
                        }
                        return 0;
                    }

                    @Override
                    public Object getItem(int position) {
                        return _collectLiveManager.getFavorChannel(position);
                    }

                    @Override
                    public void fillView(final View view, final int position, int viewType) {
                        final FavoriteChannel favoriteChannel = _collectLiveManager.getFavorChannel(position);
                        if(favoriteChannel != null) {
                            final FavoriteChannelItemWidget itemWidget = (FavoriteChannelItemWidget)view;
                            itemWidget.setText(favoriteChannel.getName());
                            itemWidget.setDeleteState(_deleting);
                            // The logo comes from the live channel list. If no live channel has
                            // that id, the widget keeps whatever logo it had.
                            Channel channel = _liveManager.getChannel(favoriteChannel.getId());
                            if(channel != null)
                                itemWidget.setChannelLogo(channel.getLogoUrl());
                            // As on the recorded list, the check mark follows the id set rather
                            // than the widget's previous state.
                            itemWidget.check(_selectedChannels.contains(favoriteChannel.getId()));

                            itemWidget.setPosition(position);
                            // One checkbox handler per widget, reading the position stored just
                            // above.
                            if(!itemWidget.checkBoxHasOnClickHandlers())
                                itemWidget.setCheckBoxClickHandler(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(!_deleting)
                                            return;
                                        // Same rule as the recorded list's checkbox.
                                        FavoriteChannel fc = _collectLiveManager.getFavorChannel(itemWidget.getPosition());
                                        if(fc != null && itemWidget.checked())
                                            _selectedChannels.add(fc.getId());
                                        else if(fc != null)
                                            _selectedChannels.remove(fc.getId());
                                    }
                                });

                        }
                    }
                });
    }
    //刷新频道列表
    private void setFavoriteChannelDataSource(){
        // glv_channels stays null until page 0 has been shown, so there is nothing to refresh
        // before then.
        if(glv_channels != null)
            glv_channels.notifyDataChange();
    }

    @Override
    public boolean onFirstFocus() {
        // No focus handling of its own; the base class decides.
        return super.onFirstFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(Log.VERBOSE, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(Log.VERBOSE, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(Log.VERBOSE, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(Log.VERBOSE, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(Log.VERBOSE, "onStop");
    }

    @Override
    public void onDestroyView() {
        // Both manager listeners are removed before the base call and their handles reset to -1,
        // so the next onCreateView registers fresh listeners.
        if(_collectVodChangedHandler != -1){
            _collectVodManager.removeFavorProgramUpdateListener(_collectVodChangedHandler);
            _collectVodChangedHandler = -1;
        }
        if(_collectLiveChangedHandler != -1){
            _collectLiveManager.removeFavorChannelsUpdateListener(_collectLiveChangedHandler);
            _collectLiveChangedHandler = -1;
        }
        super.onDestroyView();
        Logger.log(Log.VERBOSE, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs after the base call; the manager listeners were already removed in
        // onDestroyView.
        Logger.log(Log.VERBOSE, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only logs after the base call.
        Logger.log(Log.VERBOSE, "onDetach");
    }

}
