/*
 * Builds a side navigation bar with a clock, a list of channel categories taken from a
 * LiveManager, and fixed favorite, history, settings and VIP items. _lastActivate holds the single
 * item shown as checked. Every click path, from the list or a fixed item, unchecks that item and
 * records the clicked view in its place. The clock is a self-rescheduling loop: startUpdateTime
 * draws the time at once, and _updateTime posts msgUpdateTime every ten seconds, which MyHandler
 * routes back to _updateTime. setupActivity must run before the first tick, because the time zone
 * comes from the activity.
 */
package com.prilelix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;
import androidx.recyclerview.widget.RecyclerView;

import b00li.tv.ChannelCategory;
import b00li.tv.LiveManager;
import b00li.util.ResetableTime;
import b00li.util.ViewUtil;
import b00li.widget.GeneralListView;

import com.prilelix.MainUI;
import com.ellaro.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NavigationBar extends ConstraintLayout {
    /**
     * The what-code of the clock tick, the only message MyHandler acts on.
     */
    private static final int msgUpdateTime = 10001;

    /**
     * Read without a null check on the first clock tick, to get the time-zone offset.
     */
    private MainUI _activity;
    /**
     * Created lazily on the first tick and then kept, so the offset is read only once for the
     * bar's lifetime.
     */
    private Calendar _tzCal;
    /**
     * The last valid time given to startUpdateTime; each tick formats its current value.
     */
    private ResetableTime _serverResetableTime;
    private Handler _handler;

    private TextView tv_time;
    private NavigatorItem ctly_favorite;
    private NavigatorItem ctly_his;
    private GeneralListView glv_navs;
    private NavigatorItem ctly_settings;
    private NavigatorItem ctly_vips;
    /**
     * The item currently drawn as checked, or null; each click handler unchecks it before
     * replacing it.
     */
    private NavigatorItem _lastActivate;

    private LiveManager _liveManager;

    private OnCategoryItemClickEvent _onCategoryItemClickEvent;
    /**
     * Kept in fields so the list's notify-finish listener, registered once, uses the latest
     * values; -1 means none.
     */
    private int _checkedIndex = -1, _selectionIndex = -1;

    public NavigationBar(Context context) {
        super(context);
        // The handler is created before inflation, so startUpdateTime works even before the view
        // is attached.
        _initHandler();
        _inLayout();
        _initView();
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initHandler();
        _inLayout();
        _initView();
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initHandler();
        _inLayout();
        _initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach gets a fresh handler. The earlier one's pending tick was removed on detach,
        // so no old loop keeps running; a clock started before the first attach keeps its handler,
        // so that the next startUpdateTime removes its pending tick.
        if (!_handler.hasMessages(msgUpdateTime))
            _initHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the click listeners of the fixed items as well as the pending tick, so after
        // detach the clock stops until startUpdateTime is called again.
        _destroy();

        if (_handler != null) {
            _handler.removeMessages(msgUpdateTime);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Removing any pending tick first keeps a single loop running, even when this is called twice.
     * A null or invalid time is ignored and leaves a running clock as it is.
     */
    public void startUpdateTime(ResetableTime time) {
        if (time != null && time.isValid()) {
            _handler.removeMessages(msgUpdateTime);
            _serverResetableTime = time;
            _updateTime();
        }
    }

    public void setupActivity(MainUI activity) {
        _activity = activity;
    }

    public boolean isNavigatorItemFocus() {
        if (glv_navs != null) {
            return glv_navs.isCurrentFocused();
        }

        return false;
    }

    public void restoreActivateItemFocus() {
        if (glv_navs != null) {
            glv_navs.restoreActivateItemFocus();
        }
    }

    private void _initHandler() {
        _handler = new MyHandler(this);
    }

    private void _inLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the layout params are built by hand below instead of
        // coming from the XML root.
        ConstraintLayout ctly_root = (ConstraintLayout) inflater.inflate(R.layout.navigation_bar_layout,null,false);

        // Constraints.LayoutParams extends ConstraintLayout.LayoutParams, so it can be assigned
        // here and accepts constraint fields.
        ConstraintLayout.LayoutParams params= new Constraints.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        // The root is pinned to this view's left and top edges.
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        ctly_root.setLayoutParams(params);

        addView(ctly_root);
    }

    /**
     * Passes false to setSelection, while setSelectionItem passes true. In both, -1 is skipped and
     * the index is bounded by glv_navs.getChildCount().
     */
    public void setCheckItem(int position) {
        if(position != -1 && position < glv_navs.getChildCount()) {
            glv_navs.setSelection(position, false);
        }
    }

    public void setSelectionItem(int position) {
        if(position != -1 && position < glv_navs.getChildCount()) {
            glv_navs.setSelection(position, true);
        }
    }

    /**
     * Moves the checked mark to the list item at index and records that index in the list. The
     * cast relies on item views being NavigatorItem, as the item layout in setDataSource provides.
     */
    public void checkNavItem(int index) {
        if (index >= 0 && index < glv_navs.getChildCount()) {
            if (_lastActivate != null) {
                _lastActivate.setCheck(false);
            }


            NavigatorItem item = (NavigatorItem) glv_navs.getItemView(index);
            item.setCheck(true);
            _lastActivate = item;
            glv_navs.setLastActivateIndex(index, false);
        }
    }

    public View getFavoriteItemView() {
        return ctly_favorite;
    }

    public View getHistoryItemView() {
        return ctly_his;
    }

    public void setOnFavoriteItemClickListener(View.OnClickListener listener) {
        if (ctly_favorite != null) {
            // The order of these two calls matters. NavigatorItem's first slot already holds its
            // built-in check handler, so the caller's listener lands in the item slot and the
            // inner one in the user slot. A click therefore runs the caller's code, then the
            // bookkeeping below, then the item checks itself.
            ctly_favorite.setOnClickListener(listener);
            ctly_favorite.setOnUserClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecks the previous item before this one becomes _lastActivate. The item's
                    // own handler sets the new check afterwards.
                    if (_lastActivate != null) {
                        _lastActivate.setCheck(false);
                    }

                    _lastActivate = (NavigatorItem) v;
                }
            });
        }
    }

    public void setOnHistoryItemClickListener(View.OnClickListener listener) {
        if (ctly_his != null) {
            // Same slot order as the favorite item: caller's listener first, then the bookkeeping
            // below.
            ctly_his.setOnClickListener(listener);
            ctly_his.setOnUserClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_lastActivate != null) {
                        _lastActivate.setCheck(false);
                    }

                    _lastActivate = (NavigatorItem) v;
                }
            });
        }
    }

    public void setOnSettingsItemClickListener(View.OnClickListener listener) {
        if (ctly_settings != null) {
            // Same slot order as the favorite item: caller's listener first, then the bookkeeping
            // below.
            ctly_settings.setOnClickListener(listener);
            ctly_settings.setOnUserClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_lastActivate != null) {
                        _lastActivate.setCheck(false);
                    }

                    _lastActivate = (NavigatorItem) v;
                }
            });
        }
    }

    public void setOnVIPItemClickListener(View.OnClickListener listener) {
        if (ctly_vips != null) {
            // Same slot order as the favorite item: caller's listener first, then the bookkeeping
            // below.
            ctly_vips.setOnClickListener(listener);
            ctly_vips.setOnUserClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_lastActivate != null) {
                        _lastActivate.setCheck(false);
                    }

                    _lastActivate = (NavigatorItem) v;
                }
            });
        }
    }

    /**
     * Called only for list clicks whose position yields a non-null category.
     */
    public void setOnNavItemClickListener(OnCategoryItemClickEvent listener) {
        _onCategoryItemClickEvent = listener;
    }

    /**
     * The first call wires the adapter and listeners into the list once. Later calls only refresh
     * the data and apply the indices right away. Either way, the manager and indices are stored
     * first, so the callbacks see the newest values.
     */
    public void setDataSource(LiveManager dataSource, final int checkedIndex, final int selectionIndex) {
        if (glv_navs != null) {
            _liveManager = dataSource;
            _checkedIndex = checkedIndex;
            _selectionIndex = selectionIndex;
            if (glv_navs.isInitialize() == false) {
                glv_navs.setOrientation(RecyclerView.VERTICAL, -1, 0);
                glv_navs.setViewAndData(R.layout.navigator_recycler_view_item_layout, new GeneralListView.IDataList() {
                    @Override
                    public int getCount() {
                        // Reads the field on each call, so a later setDataSource with another
                        // manager is picked up on the next refresh.
                        return _liveManager.getChannelCategoryCount();
                    }

                    @Override
                    public Object getItem(int position) {
                        return _liveManager.getChannelCategory(position);
                    }

                    @Override
                    public void fillView(View v, int position, int viewType) {
                        ChannelCategory channelCategory = _liveManager.getChannelCategory(position);
                        // The category is kept as the view's tag, so the view can be mapped back
                        // to its data.
                        v.setTag(channelCategory);
                        NavigatorItem item = (NavigatorItem) v;

                        if (item != null) {
                            item.setTitle(channelCategory.getName());
                        }
                    }
                });
                glv_navs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
                    // This listener is registered only once, so it reads the indices of the
                    // latest setDataSource call from the fields.
                    @Override
                    public void onNotifyDataFinish(boolean updateFinish) {
                        if(_checkedIndex != -1 && _checkedIndex < glv_navs.getChildCount()) {
                            glv_navs.setSelection(_checkedIndex, false);
                        }

                        if(_selectionIndex != -1 && _selectionIndex < glv_navs.getChildCount()) {
                            glv_navs.setSelection(_selectionIndex, true);
                        }
                    }
                });
                glv_navs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                    @Override
                    public boolean recyclerViewItemClicked(View view, int position) {

                        // The category is looked up by position at click time. A null result skips
                        // the callback but still moves _lastActivate to this view. Returning true
                        // reports the click as handled.
                        ChannelCategory channelCategory = _liveManager.getChannelCategory(position);

                        if (_lastActivate != null) {
                            _lastActivate.setCheck(false);
                        }

                        if (channelCategory != null && _onCategoryItemClickEvent != null) {
                            _onCategoryItemClickEvent.onClick(channelCategory);
                        }


                        _lastActivate = (NavigatorItem) view;

                        return true;
                    }
                });
            } else {
                // On repeat calls the indices are applied straight after the refresh, bounded by
                // the list's child count at that moment.
                glv_navs.notifyDataChange(true);

                if(checkedIndex != -1 && checkedIndex < glv_navs.getChildCount()) {
                    glv_navs.setSelection(checkedIndex, false);
                }

                if(selectionIndex != -1 && selectionIndex < glv_navs.getChildCount()) {
                    glv_navs.setSelection(selectionIndex, true);
                }
            }
        }
    }

    private void _updateTime() {
        if (_serverResetableTime == null) {
            return;
        }

        if (_tzCal == null) {
            // The offset is multiplied by 1000 to get milliseconds. For example, 28800 gives
            // 28,800,000 ms, a UTC+8 zone with an empty id.
            TimeZone timeZone = new SimpleTimeZone(_activity.getAppCtx().getTimeZoneOffset() * 1000, "");
            _tzCal = Calendar.getInstance(timeZone);
        }

        _tzCal.setTimeInMillis(_serverResetableTime.getTime());
        String time = "";
        // HOUR_OF_DAY gives a 24-hour clock, and both fields go through toTextN with width 2.
        time += ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
        time += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2);
        if (tv_time != null) {
            tv_time.setText(time);
        }

        // Re-arms the loop. Since a tick comes every 10 s, the shown minute may trail the real one
        // by up to ten seconds.
        _handler.sendEmptyMessageDelayed(msgUpdateTime, 10 * 1000);
    }



    private void _initView() {
        tv_time = findViewById(R.id.tv_time);
        ctly_favorite = findViewById(R.id.ctly_favorite);
        ctly_his = findViewById(R.id.ctly_his);
        glv_navs = findViewById(R.id.glv_navs);
        ctly_settings = findViewById(R.id.ctly_settings);
        ctly_vips = findViewById(R.id.ctly_vips);
    }

    /**
     * Clears the four fixed items' listener slots as well as the tick, so their clicks no longer
     * check them or update _lastActivate.
     */
    private void _destroy() {
        _handler.removeMessages(msgUpdateTime);
        ctly_favorite.destory();
        ctly_his.destory();
        ctly_settings.destory();
        ctly_vips.destory();
    }

    /**
     * Holds the bar only weakly, so a queued tick does not keep a discarded bar alive. If the bar
     * has been collected, the tick is dropped and the loop ends.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NavigationBar> _ctx;

        public MyHandler(NavigationBar ctx) {
            _ctx = new WeakReference<NavigationBar>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            NavigationBar ctx = _ctx.get();
            if (ctx != null) {
                if (msg.what == msgUpdateTime) {
                    ctx._updateTime();
                }
            }
        }
    }

    /**
     * Receives the category of a clicked list item.
     */
    public interface OnCategoryItemClickEvent {
        void onClick(ChannelCategory category);
    }
}
