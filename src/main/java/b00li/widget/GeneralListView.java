/*
 * Turns a RecyclerView into a list or grid driven by key (D-pad) navigation, with item views
 * filled by a caller-supplied IDataList. setOrientation picks a custom linear or grid layout
 * manager, and setViewAndData then installs the adapter once, so setOrientation must come first:
 * its setAdapter(null) would detach an adapter that setViewAndData refuses to reinstall. The
 * layout managers intercept focus search to step one item or one grid row, skip title items,
 * scroll the target into view and pass focus to the parent at the edges. View holders record the
 * focused (_lastSelectIndex) and clicked (_lastActivateIndex) positions, which drive focus
 * restoring and background and text recolouring. Listener callbacks that must follow a layout or
 * bind pass are posted through _handler.
 */
package b00li.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b00li.util.Logger;

import java.lang.ref.WeakReference;

public class GeneralListView extends RecyclerView {
    /**
     * True until the data-set-changed finish listener has run after a completed layout;
     * notifyDataChange sets it true again so the next layout reports again.
     */
    private boolean _firstNotify = true;
    /**
     * Passed to onNotifyDataFinish as isFirst; it is cleared after the first callback and never
     * set back, so only the very first report carries true.
     */
    private boolean _firstCallBack = true;
    /**
     * Passed to the all-item listener as isFirst; notifyDataChange resets it, so the first report
     * after each data change carries true.
     */
    private boolean _firstNotifyAllItemFinish = true;
    /**
     * Grid only: when set, LEFT from the first column and RIGHT into the first column of the next
     * row leave the list instead of wrapping to the neighbouring row.
     */
    private boolean _leftToOutSide;
    private boolean _rightToOutSide;
    /**
     * Set from outside; while true, setLastActivateIndex and setSelectFromTop do nothing.
     */
    private boolean _notifing = false; //notify data change flag
    /**
     * Position of the item that last gained focus, or that setSelection or setSelectFromTop
     * targeted; -1 means none, and requestFocus returns focus here first.
     */
    private int _lastSelectIndex = -1;
    /**
     * Position of the activated (clicked or set) item; -1 means none. Binding gives this position
     * the activate background.
     */
    private int _lastActivateIndex = -1;
    private boolean _initialize = false;
    /**
     * Drawable resource ids; 0 means unset, and every recolouring step checks for zero before
     * applying one.
     */
    private int rs_item_normal_bg_drawable_res = 0;
    private int rs_item_activate_bg_drawable_res = 0;
    /**
     * Height of the first normal item bound with a non-zero height; binding keeps sampling while
     * it is still 0.
     */
    private int _itemHeight = 0;
    /**
     * Resolved colour values, not resource ids; 0 is treated as unset.
     */
    private int rs_item_normal_text_color = 0;
    private int rs_item_activate_text_color = 0;
    /**
     * Reflects the last focus event seen by a normal item holder: true on gain, false on loss.
     */
    private boolean _isFocused = false;
    private RecyclerViewItemClickListener _recyclerViewItemClickListener;
    private RecyclerViewItemSelectedListener _recyclerViewItemSelectedListener;
    private RecyclerViewItemScrollListener _recyclerViewitemScrollListener;
    private RecyclerViewItemLongClickListener _onRecyclerViewItemLongClickListener;
    private RecyclerViewNotifyDataSetChangedListener _onNotifyDataSetChangedFinishListener;
    private RecyclerViewNotifyDataSetChangedAllItemListener _onNotifyDataSetChangedAllItemFinishListener;
    private RecyclerView.OnChildAttachStateChangeListener _onChildAttachStateChangeListener;
    private RecyclerView.Adapter _adapter;
    protected IDataList _dataList;
    /**
     * Values above 0 make setOrientation build a grid with this many spans; otherwise a linear
     * layout is used.
     */
    private int _columns = -1;
    /**
     * Bottom margin in pixels, read only inside setViewAndData to decide whether to add
     * BottomOffsetDecoration.
     */
    private int _bottomOffset = 0;
    private Context _ctx;
    /**
     * Used to post runnables so callbacks and focus requests run after the current layout or bind
     * pass.
     */
    private Handler _handler;
    private boolean _multipleItemType;
    private IMultipleItemType _iMultipleItemType;
    /**
     * Inflated for every item whose view type is not the title ordinal.
     */
    private int _itemLayoutId;
    /**
     * Null until setOrientation; setSelection, colourItemTextByPostion and the recolouring helpers
     * dereference it without a check.
     */
    private LinearLayoutManager _layoutManager;
    /**
     * When set, the BACK key moves focus to this view instead of being handled normally.
     */
    private View _backView;
    private int _itemTitleLayoutId;

    public void setOnItemClickListener(RecyclerViewItemClickListener l) {
        _recyclerViewItemClickListener = l;
    }

    public void setOnItemSelectedListener(RecyclerViewItemSelectedListener l) {
        _recyclerViewItemSelectedListener = l;
    }

    /**
     * A single instance, so removing it before adding keeps at most one registration however often
     * a scroll listener is set.
     */
    private final CustomScrollListener _scrollListener = new CustomScrollListener();

    public void setOnItemScrollListener(RecyclerViewItemScrollListener l) {
        _recyclerViewitemScrollListener = l;
        // Added once, however often a listener is set.
        removeOnScrollListener(_scrollListener);
        addOnScrollListener(_scrollListener);
    }

    public void setOnChildAttachStateChangeListener(OnChildAttachStateChangeListener l) {
        _onChildAttachStateChangeListener = l;
    }

    public void setOnItemLongClickListener(RecyclerViewItemLongClickListener l) {
        _onRecyclerViewItemLongClickListener = l;
    }

    public void setOnNotifyDataSetChangedFinishListener(RecyclerViewNotifyDataSetChangedListener l) {
        _onNotifyDataSetChangedFinishListener = l;
    }
    public void setOnNotifyDataSetChangedAllItemFinishListener(RecyclerViewNotifyDataSetChangedAllItemListener l) {
        _onNotifyDataSetChangedAllItemFinishListener = l;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * After the list itself takes focus, hands focus on to the last focused item or, failing that,
     * the last activated one. setSelection scrolls to it and posts the item's focus request. The
     * returned value is the list's own result.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean ret = super.requestFocus(direction, previouslyFocusedRect);
        if (_lastSelectIndex != -1) {
            setSelection(_lastSelectIndex, true);
        } else if (_lastActivateIndex != -1) {
            setSelection(_lastActivateIndex, true);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK is consumed on both down and up so neither reaches default handling; focus moves
        // only on ACTION_DOWN, so one press moves it once.
        if (_backView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                _backView.requestFocus();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Updated by item holders' focus changes, not by focus on the list view itself.
     */
    public boolean isCurrentFocused() {
        return _isFocused;
    }

    public void setBackView(View _backView) {
        this._backView = _backView;
    }

    public void setLeftToOutSide(boolean leftToOutSide) {
        _leftToOutSide = leftToOutSide;
    }

    public void setRightToOutSide(boolean rightToOutSide) {
        _rightToOutSide = rightToOutSide;
    }

    /**
     * The returned boolean decides activation: true lets the clicked item become the activated one
     * and be recoloured, false leaves activation unchanged.
     */
    public interface RecyclerViewItemClickListener {
        boolean recyclerViewItemClicked(View view,  int position);
    }

    public interface RecyclerViewItemSelectedListener {
        void recyclerViewItemSelected(View view, boolean selected, int postion);
    }

    public interface RecyclerViewItemScrollListener {
        void recyclerviewItemScrolll(int firstVisibleItemPosition, int lastVisibleItemPosition);
    }

    public interface RecyclerViewItemLongClickListener {
        void recyclerviewItemLongClick(View view, int position);
    }

    /**
     * isFirst is true only for the first report over the view's lifetime.
     */
    public interface RecyclerViewNotifyDataSetChangedListener {
        void onNotifyDataFinish(boolean isFirst);
    }
    /**
     * lastPosition is the adapter's last index; isFirst is true for the first report after
     * setViewAndData or each notifyDataChange.
     */
    public interface RecyclerViewNotifyDataSetChangedAllItemListener {
        void onNotifyDataAllItemFinish(boolean isFirst, int lastPosition);
    }

    /**
     * Linear layout manager whose focus search moves exactly one item along the list axis, skips
     * title items, scrolls the target into view and leaves the list at either end; moves across
     * the axis use the default search.
     */
    public class CustomeLinearLayoutManager extends LinearLayoutManager {

        public CustomeLinearLayoutManager(Context context) {
            this(context, LinearLayoutManager.VERTICAL, false);
        }

        public CustomeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CustomeLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Asks the parent to search from the list as a whole. If nothing is found, or the list
         * itself comes back, focus stays on vs so a key press at the edge never drops focus.
         */
        private View outSideFocus(View vs,  int direction) {
            View outside = getParent().focusSearch(GeneralListView.this, direction);
            if (outside == null || outside == GeneralListView.this) {
                return vs;
            } else {
                return outside;
            }
        }

        /**
         * Picks the next focus target by adapter position instead of geometry, so focus can reach
         * items scrolled out of view.
         */
        @Override
        public View onInterceptFocusSearch(View v, int direction) {
            int focusPosition = getPosition(v);
            int itemCount = getItemCount();
            int firstCompleteVisibleItem = findFirstCompletelyVisibleItemPosition();
            int lastCompleteVisibleItem = findLastCompletelyVisibleItemPosition();
            int orientation = getOrientation();

            if (orientation == VERTICAL) {
                if (direction == View.FOCUS_UP) {
                    // Steps back one item, or two when that neighbour is a title. Example: focus
                    // on 5 with 4 a title targets 3; focus on 1 with 0 a title gives -1 and leaves
                    // the list.
                    int nextFocusItem = focusPosition - 1;
                    View nextView = getItemView(nextFocusItem);
                    // The type is read from the attached child; a neighbour not laid out gives 0,
                    // the ordinal of ITEM_TYPE_NORMAL, so it is not skipped.
                    int viewType = nextView != null ? getItemViewType(nextView) : 0;

                    // skip title items
                    if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                        nextFocusItem =  focusPosition - 2;

                    if (nextFocusItem < 0) {
                        return outSideFocus(v, direction);
                    }

                    focusPosition = nextFocusItem;
                } else if (direction == View.FOCUS_DOWN) {
                    int nextFocusItem = focusPosition + 1;
                    View nextView = getItemView(nextFocusItem);
                    int viewType = nextView != null ? getItemViewType(nextView) : 0;

                    if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                        nextFocusItem =  focusPosition + 2;

                    // Example: 10 items, focus on 9, target 10 is past the end, so focus goes
                    // outside the list or stays put.
                    if (nextFocusItem >= itemCount) return outSideFocus(v, direction);

                    focusPosition = nextFocusItem;
                } else if (direction == View.FOCUS_RIGHT) {
                    // Moves across a vertical list are left to the default focus search.
                    return super.onInterceptFocusSearch(v, direction);
                } else if (direction == View.FOCUS_LEFT) {
                    return super.onInterceptFocusSearch(v, direction);
                }
            } else {
                if (direction == View.FOCUS_UP) {
                    return super.onInterceptFocusSearch(v, direction);
                } else if (direction == View.FOCUS_DOWN) {
                    return super.onInterceptFocusSearch(v, direction);
                } else if (direction == View.FOCUS_RIGHT) {
                    // Same stepping as the vertical case, mapped to RIGHT (forward) and LEFT
                    // (backward) for a horizontal list.
                    int nextFocusItem = focusPosition + 1;
                    View nextView = getItemView(nextFocusItem);
                    int viewType = nextView != null ? getItemViewType(nextView) : 0;
                    if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                        nextFocusItem =  focusPosition + 2;
                    if (nextFocusItem >= itemCount) {
                        return outSideFocus(v, direction);
                    }
                    focusPosition = nextFocusItem;
                } else if (direction == View.FOCUS_LEFT) {
                    int nextFocusItem = focusPosition - 1;
                    View nextView = getItemView(nextFocusItem);
                    int viewType = nextView != null ? getItemViewType(nextView) : 0;
                    if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                        nextFocusItem =  focusPosition - 2;
                    if (nextFocusItem < 0) {
                        return outSideFocus(v, direction);
                    }
                    focusPosition = nextFocusItem;
                }
            }

            // Scrolls only when the target is not completely visible. If its view is still not
            // attached after the scroll call, up or down in a vertical list keeps focus on v so
            // the next press can find it; other cases use the default search.
            if (focusPosition >= 0 && focusPosition <  itemCount) {
                if (focusPosition > lastCompleteVisibleItem || focusPosition < firstCompleteVisibleItem) {
                    scrollToPosition(focusPosition);
                }
                View target = getItemView(focusPosition);
                if (target != null) {
                    return target;
                } else {
                    if (getOrientation() == VERTICAL && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
                        return v;
                    } else {
                        return super.onInterceptFocusSearch(v,  direction);
                    }
                }
            } else {
                // Out-of-range positions go straight to the parent's search, without
                // outSideFocus's fallback to the current view.
                return getParent().focusSearch(GeneralListView.this, direction);
            }
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            super.onLayoutChildren(recycler, state);
        }

        /**
         * After each layout that shows at least one item, posts the finish callback so it runs
         * after the layout pass. _firstNotify is cleared only when the posted runnable runs, not
         * when it is posted.
         */
        @Override
        public void onLayoutCompleted(State state) {
            final GeneralListView self = GeneralListView.this;
            super.onLayoutCompleted(state);
            if (self._onNotifyDataSetChangedFinishListener != null && _firstNotify &&
                    self.getLastVisibleItem() != -1 && self.getFirstVisibleItem() != -1) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final GeneralListView self = GeneralListView.this;
                        // Checked again because the listener may be cleared between posting and
                        // running.
                        if (self._onNotifyDataSetChangedFinishListener != null) {
                            self._onNotifyDataSetChangedFinishListener.onNotifyDataFinish(_firstCallBack);
                            _firstNotify = false;
                            _firstCallBack = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Grid layout manager whose focus search moves one row (spanCount positions) for up and down
     * and one item for left and right, skips title items, and hands focus outside at the edges or
     * by column when the edge flags are set.
     */
    public class CustomGridLayoutManager extends GridLayoutManager {

        public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public CustomGridLayoutManager(Context context, int spanCount, @RecyclerView.Orientation int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        private View outSideFocus(View vs,  int direction) {
            View outside = getParent().focusSearch(GeneralListView.this, direction);
            if (outside == null || outside == GeneralListView.this) {
                return vs;
            } else {
                return outside;
            }
        }

        @Override
        public View onInterceptFocusSearch(View v, int direction) {
            int focusPosition = getPosition(v);
            int itemCount = getItemCount();
            int firstVisibleItem = findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = findLastCompletelyVisibleItemPosition();
            int spanCount = getSpanCount();
            if (direction == View.FOCUS_UP) {
                // Example with spanCount 4: focus 6 targets 2, and focus 2 gives -2 and leaves the
                // list. If 2 is a title, the target becomes 1.
                int nextFocusItem = focusPosition - spanCount;
                if (nextFocusItem < 0) return outSideFocus(v, direction);
                View nextView = getItemView(nextFocusItem);
                int viewType = nextView != null ? getItemViewType(nextView) : 0;
                if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                    nextFocusItem =  nextFocusItem - 1;
                focusPosition = nextFocusItem;
            } else if (direction == View.FOCUS_DOWN) {
                // Example with 10 items and spanCount 4: focus 7 targets 11, which is clamped to
                // the last item 9; from 9 the clamp lands on the current item, so focus leaves the
                // list.
                int nextFocusItem = focusPosition + spanCount;
                if (nextFocusItem >= itemCount){
                    int nextItem = itemCount - 1;
                    if (nextItem == focusPosition)
                        return outSideFocus(v, direction);
                    else
                        nextFocusItem = nextItem;
                }
                View nextView = getItemView(nextFocusItem);
                int viewType = nextView != null ? getItemViewType(nextView) : 0;
                // A title at the target moves one position further on.
                if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                    nextFocusItem =  nextFocusItem + 1;
                focusPosition = nextFocusItem;

            } else if (direction == View.FOCUS_RIGHT) {
                int nextFocusItem = focusPosition + 1;
                // Columns are taken as position % spanCount. Example with spanCount 4: from 3 the
                // target 4 starts a new row, so with _rightToOutSide focus leaves the list;
                // without it, focus wraps to 4.
                if (nextFocusItem >= itemCount || (_rightToOutSide && (nextFocusItem % spanCount) == 0)) {
                    return outSideFocus(v, direction);
                }
                View nextView = getItemView(nextFocusItem);
                int viewType = nextView != null ? getItemViewType(nextView) : 0;
                if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                    nextFocusItem =  focusPosition + 2;
                focusPosition = nextFocusItem;
            } else if (direction == View.FOCUS_LEFT) {
                int nextFocusItem = focusPosition - 1;
                // With _leftToOutSide, focus in column 0 leaves the list. Example with spanCount
                // 4: from 8 focus goes outside, otherwise it goes to 7.
                if (nextFocusItem < 0 || (_leftToOutSide && (focusPosition % spanCount) == 0))
                    return outSideFocus(v, direction);
                View nextView = getItemView(nextFocusItem);
                int viewType = nextView != null ? getItemViewType(nextView) : 0;
                if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal())
                    nextFocusItem =  focusPosition - 2;
                focusPosition = nextFocusItem;
            }

            // Same scroll-then-find step as the linear manager, but a target not attached yet
            // always falls back to the default search.
            if (focusPosition >= 0 && focusPosition <  itemCount) {
                if (focusPosition > lastVisibleItem || focusPosition < firstVisibleItem) {
                    scrollToPosition(focusPosition);
                }
                View target = getItemView(focusPosition);
                if (target != null) {
                    return target;
                } else {
                    return super.onInterceptFocusSearch(v,  direction);
                }
            } else {
                return outSideFocus(v,direction);
            }
        }
    }

    /**
     * Reports the completely visible range only on entering the dragging state; settling and idle
     * just log. The range is -1 when no item is completely visible.
     */
    public class CustomScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    Logger.log(Log.VERBOSE, "The RecyclerView is not scrolling");
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    Logger.log(Log.VERBOSE, "Scrolling now");
                    if (_layoutManager != null) {
                        int itemFirstVisible = _layoutManager.findFirstCompletelyVisibleItemPosition();
                        int itemLastVisible = _layoutManager.findLastCompletelyVisibleItemPosition();
                        if (_recyclerViewitemScrollListener != null)
                            _recyclerViewitemScrollListener.recyclerviewItemScrolll(itemFirstVisible, itemLastVisible);
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    Logger.log(Log.VERBOSE, "Scroll Settling");

                    break;

            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (dx > 0) {
                Logger.log(Log.VERBOSE, "Scrolled Right");
            } else if (dx < 0) {
                Logger.log(Log.VERBOSE, "Scrolled Left");
            } else {
                Logger.log(Log.VERBOSE, "No Horizontal Scrolled");
            }

            if (dy > 0) {
                Logger.log(Log.VERBOSE, "Scrolled Downwards");
            } else if (dy < 0) {
                Logger.log(Log.VERBOSE, "Scrolled Upwards");

            } else {
                Logger.log(Log.VERBOSE, "No Vertical Scrolled");
            }
        }
    }

    public boolean notifing() {
        return _notifing;
    }

    public void setNotifing(boolean _notifing) {
        this._notifing = _notifing;
    }

    public GeneralListView(Context context) {
        super(context);
        _ctx = context;
        _initLayout();
    }

    public GeneralListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _ctx = context;
        _initLayout();
    }

    public GeneralListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _ctx = context;
        _initLayout();
    }

    /**
     * Fixed size lets adapter updates skip re-measuring the list, and a cache of 20 off-screen
     * holders lets items scrolled back into view be reused without rebinding.
     */
    private void _initLayout() {
        _handler = new InnerHandler(this);
        setHasFixedSize(true);
        setItemViewCacheSize(20);

    }

    private void _handMessage(Message msg) {
        // No message codes are handled; the handler serves posted runnables.
        switch (msg.what) {
            default :
                break;
        }
    }

    /**
     * With columns above 0 a vertical grid is built and orientation is not used. marginAtBottom
     * only takes effect through a later setViewAndData, and the trailing setAdapter(null) detaches
     * any adapter already installed.
     */
    public void setOrientation(@RecyclerView.Orientation  int orientation, int columns, int marginAtBottom) {
        _columns = columns;
        _bottomOffset = marginAtBottom;
        if (_columns > 0) {
            _layoutManager = new CustomGridLayoutManager(_ctx, _columns);
            setLayoutManager(_layoutManager);
        } else {
            _layoutManager = new CustomeLinearLayoutManager(getContext(), orientation, false);
            setLayoutManager(_layoutManager);
        }
        setAdapter(null);
    }

    /**
     * With keepCurrentPosition, the layout manager's scroll state is saved before the notify and
     * restored after, so the list stays where it was. Resetting the first-flags lets both finish
     * listeners report again; only the all-item one gets isFirst true again.
     */
    public void notifyDataChange(boolean keepCurrentPosition) {
        RecyclerView.Adapter adapter = getAdapter();
        if (keepCurrentPosition) {
            if (_layoutManager != null) {
                _recyclerViewState = _layoutManager.onSaveInstanceState();
                adapter.notifyDataSetChanged();
                _layoutManager.onRestoreInstanceState(_recyclerViewState);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        _firstNotifyAllItemFinish = true;
        _firstNotify = true;

    }

    public void notifyDataChange() {
        notifyDataChange(false);
    }

    private Parcelable _recyclerViewState;

    /**
     * Requires an adapter from setViewAndData; the item is rebound on the next layout.
     */
    public void notifyItemChanged(int position) {
        RecyclerView.Adapter adapter = getAdapter();
        adapter.notifyItemChanged(position);
    }

    public boolean isInitialize() {
        return _initialize;
    }

    /**
     * Works only once: later calls log an error and return. The attach-state listener and bottom
     * decoration are applied only if they were set before this call. Stable ids come from
     * getItemId, which returns the position.
     */
    public void setViewAndData(int itemLayoutId, IDataList dataList) {
        if (_adapter != null) {
            Logger.log(Log.ERROR, "recycler view only setViewAndData once!");
            return;
        }
        _itemLayoutId = itemLayoutId;
        _dataList = dataList;
        _adapter = new RecyclerDataAdapter();
        _adapter.setHasStableIds(true);
        setAdapter(_adapter);
        if (_onChildAttachStateChangeListener != null) {
            addOnChildAttachStateChangeListener(_onChildAttachStateChangeListener);
        }

        if (_bottomOffset > 0) {
            addItemDecoration(new BottomOffsetDecoration(_bottomOffset));
        }
        _initialize = true;
    }

    /**
     * The title layout and type provider are stored after the adapter is installed. They are first
     * read when holders are created and bound, which happens in a later layout pass.
     */
    public void setViewAndData(int itemLayoutId, int itemTitleLayoutId, IDataList dataList, IMultipleItemType iMultipleItemType) {
        setViewAndData(itemLayoutId, dataList);
        _iMultipleItemType = iMultipleItemType;
        _multipleItemType = true;
        _itemLayoutId = itemLayoutId;
        _itemTitleLayoutId = itemTitleLayoutId;
    }

    public int getItemViewHeight() {
        return _itemHeight;
    }

    public void setItemNormalBackgroundRes(int rs_item_normal_bg_drawable_res) {
        this.rs_item_normal_bg_drawable_res = rs_item_normal_bg_drawable_res;
    }

    public void setItemActivateBackgroundRes(int rs_item_activate_bg_drawable_res) {
        this.rs_item_activate_bg_drawable_res = rs_item_activate_bg_drawable_res;
    }

    /**
     * Returns only attached views; positions scrolled off screen, and any position before
     * setOrientation, give null.
     */
    public View getItemView(int position) {
        if (_layoutManager != null)
            return _layoutManager.findViewByPosition(position);
        return null;
    }

    /**
     * The resource id is resolved to a colour value at once, so later theme changes do not affect
     * it.
     */
    public void setItemNormalTextColor(int color_res) {
        rs_item_normal_text_color = getResources().getColor(color_res);
    }

    public void setItemActivateTextColor(int color_res) {
        rs_item_activate_text_color = getResources().getColor(color_res);
    }

    /**
     * Uses partially visible positions. Example: first 3 and last 8 make 5 visible; with no items
     * both are -1, and position -1 is excluded explicitly.
     */
    public boolean isVisible(int position) {
        if(!_initialize)    return  false;
        int fristPosition = getFirstVisibleItem();
        int lastPosition = getLastVisibleItem();

        return fristPosition <= position && position <= lastPosition && position != -1;
    }

    /**
     * Resets the previous activated item (background only when a normal drawable is set, text only
     * when a normal colour is set) before marking the new one. With postpone, text colouring waits
     * for a handler turn, for views not yet laid out. Off-screen items are skipped; binding
     * reapplies the background but not the text colour.
     */
    public void setLastActivateIndex(final int position, boolean postpone) {
        if (position >= 0 && !_notifing) {
            if (_lastActivateIndex != -1) {
                _colourItemStyle(_lastActivateIndex, false);
                if (rs_item_normal_text_color != 0) {
                    colourItemTextByPostion(_lastActivateIndex, false);
                }
            }
            _lastActivateIndex = position;
            if (rs_item_activate_bg_drawable_res != 0) {
                _colourItemStyle(position, true);
            }
            if (rs_item_activate_text_color != 0) {
                if (postpone)
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            colourItemTextByPostion(position, true);
                        }
                    });
                else
                    colourItemTextByPostion(position, true);
            }
        }
    }

    /**
     * Records the index only, without scrolling, focusing or recolouring.
     */
    public void setSelectIndex(int position) {
        _lastSelectIndex = position;
    }

    /**
     * Records the index only. No item is recoloured, though binding will use it for backgrounds.
     */
    public void setActivateIndex(int position) {
        _lastActivateIndex = position;
    }

    public int getLastActivateIndex() {
        return _lastActivateIndex;
    }

    /**
     * The focus request is posted so it runs after the scroll's layout pass. If the item is still
     * not laid out by then, it gets no focus, but the index is recorded either way.
     */
    public void setSelection(final int position, boolean needFocus) {
        if (position == -1) return;
        _layoutManager.scrollToPosition(position);
        if (needFocus)
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = findViewHolderForLayoutPosition(position);
                    if (holder!=null && holder.itemView!=null)
                        holder.itemView.requestFocus();
                }
            });
        _lastSelectIndex = position;
    }

    public int getLastSelectIndex() {
        return _lastSelectIndex;
    }


    /**
     * Ordinals are the view types: 0 normal, 1 title. An IMultipleItemType value other than the
     * title ordinal inflates the normal layout.
     */
    public enum ItemType {
        ITEM_TYPE_NORMAL, ITEM_TYPE_TITLE
    }

    public interface IMultipleItemType {
        int getItemType(int position);
    }

    /**
     * getCount gives the adapter's item count. fillView runs on each bind with the ItemType
     * ordinal chosen by holder class.
     */
    public interface IDataList {
        int getCount();
        void fillView(final View view, final int position, final int type);
        Object getItem(int position);
    }

    /**
     * Scrolls only when the item is not already visible, putting it x pixels from the start edge.
     * Before setViewAndData isVisible is false, so it always scrolls. Focus is requested after 100
     * ms so the scroll has been laid out.
     */
    public void setSelectFromTop(final int position, int x,  boolean needFocus) {
        if (_notifing || position == -1)  return;

        if (!isVisible(position)) {
            _layoutManager.scrollToPositionWithOffset(position, x);
        }
        if (needFocus) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
            RecyclerView.ViewHolder holder = findViewHolderForLayoutPosition(position);
            if (holder!=null && holder.itemView!=null)
                holder.itemView.requestFocus();
                }
            }, 100);
        }
        _lastSelectIndex = position;
    }

    /**
     * Does not scroll: returns true only when the activated item's view is attached and focus was
     * requested on it.
     */
    public boolean restoreActivateItemFocus() {
        if (_lastActivateIndex != -1)  {
            View v = getItemView(_lastActivateIndex);
            Logger.log(Log.VERBOSE, "restoreActivateItemFocus v:" + v);
            if (v != null) {
                v.requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Like restoreActivateItemFocus, but for the last focused item, and it also requires that
     * position to be visible.
     */
    public boolean restoreSelectItemFocus() {
        if (_lastSelectIndex != -1 && isVisible(_lastSelectIndex))  {
            View v = getItemView(_lastSelectIndex);
            Logger.log(Log.VERBOSE, "restoreActivateItemFocus v:" + v);
            if (v != null) {
                v.requestFocus();
                return true;
            }
        }
        return false;
    }


    /**
     * The item's root view must be a ViewGroup, as it is cast without a check.
     */
    public void colourItemTextByPostion(int position, boolean activate) {
        if (position >= 0) {
            ViewGroup childViewGroup = (ViewGroup) _layoutManager.findViewByPosition(position);
            if (childViewGroup != null)
                _colourItemText(childViewGroup, activate);
        }
    }

    /**
     * Walks direct children and recurses only into ConstraintLayout, so TextViews nested in other
     * container types are not recoloured.
     */
    private void _colourItemText(final ViewGroup layout, boolean activate) {
        if (layout == null)
            return;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                TextView item = (TextView)child;
                if (item.getMinWidth() > 0)  { // text views with a minimum width keep their colour
                    continue;
                }
                if (activate)
                    item.setTextColor(rs_item_activate_text_color);
                else
                    item.setTextColor(rs_item_normal_text_color);
            } else if (child instanceof ConstraintLayout) {
                _colourItemText((ViewGroup)child, activate);
            }
        }
    }
    /**
     * Position form: does nothing when that item's view is not attached.
     */
    private void _colourItemStyle(int position, boolean activate) {
        View v = _layoutManager.findViewByPosition(position);
        _colourItemStyle(v, activate);
    }
    /**
     * Each branch applies its drawable only when that resource id is non-zero.
     */
    private void _colourItemStyle(View v, boolean activate) {

        if (v != null) {
            if (activate) {
                if (rs_item_activate_bg_drawable_res != 0)
                    v.setBackgroundResource(rs_item_activate_bg_drawable_res);
            } else {
                // restore normal
                if (rs_item_normal_bg_drawable_res != 0)
                    v.setBackgroundResource(rs_item_normal_bg_drawable_res);

            }
        }
    }

    /**
     * Returns 0 before setViewAndData has created the adapter.
     */
    public int items() {
        if (_adapter != null) {
            return _adapter.getItemCount();
        } else {
            return 0;
        }
    }
    /**
     * -1 before setOrientation or when nothing is laid out.
     */
    public int getFirstVisibleItem() {
        if (_layoutManager == null)  {
            return -1;
        }
        return _layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisibleItem() {
        if (_layoutManager == null) {
            return -1;
        }
        return _layoutManager.findLastVisibleItemPosition();
    }

    /**
     * Adapter that inflates the item or title layout by view type and delegates content to
     * _dataList; it reads the list's shared fields directly.
     */
    public class RecyclerDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // A title layout is used only when the multi-type overload of setViewAndData was used.
            if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal() && _multipleItemType) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(_itemTitleLayoutId, viewGroup, false);
                return new TViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(_itemLayoutId, viewGroup, false);
                return new ViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            if (vh instanceof ViewHolder) {

                if (position == _lastActivateIndex) {
                    if (rs_item_activate_bg_drawable_res != 0)
                        vh.itemView.setBackgroundResource(rs_item_activate_bg_drawable_res);
                    else if (rs_item_normal_bg_drawable_res != 0)
                        vh.itemView.setBackgroundResource(rs_item_normal_bg_drawable_res);
                } else {
                    if (rs_item_normal_bg_drawable_res != 0)
                        vh.itemView.setBackgroundResource(rs_item_normal_bg_drawable_res);
                }

                if (_itemHeight == 0)
                    _itemHeight = vh.itemView.getHeight();
                // The tag is the position at bind time and is not updated when items move without
                // a rebind.
                vh.itemView.setTag(position);
                _dataList.fillView(vh.itemView, position, ItemType.ITEM_TYPE_NORMAL.ordinal());
            } else {
                _dataList.fillView(vh.itemView, position, ItemType.ITEM_TYPE_TITLE.ordinal());
            }

            // Posted after every bind, but it fires only when the bound position is the last one,
            // so it repeats each time the last item is bound again.
            _handler.post(new Runnable() {
                @Override
                public  void run() {
                    // getItemCount is read when the runnable runs, not at bind time.
                    if ((position == (getItemCount() - 1) )&& _onNotifyDataSetChangedAllItemFinishListener != null) {
                        _onNotifyDataSetChangedAllItemFinishListener.onNotifyDataAllItemFinish(_firstNotifyAllItemFinish, position);
                        _firstNotifyAllItemFinish = false;
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Without a type provider every item has the default type 0, the normal ordinal.
            if (_multipleItemType && _iMultipleItemType != null) {
                return _iMultipleItemType.getItemType(position);
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return _dataList.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so stable ids identify slots rather than data items.
            return position;
        }

        /**
         * Holder for normal items: routes click, focus and long-click to the list's listeners and
         * updates the select and activate indexes.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnFocusChangeListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Activation defaults to true when no click listener is set. Example: click 4
                // while 2 is activated resets 2 and marks 4 as activated.
                boolean activate = true;
                if (_recyclerViewItemClickListener != null) {
                    activate = _recyclerViewItemClickListener.recyclerViewItemClicked(view, getLayoutPosition());
                }
                if (activate) {
                    if (_lastActivateIndex != -1) {
                        // restore normal
                        if (rs_item_activate_bg_drawable_res != 0)
                            _colourItemStyle(_lastActivateIndex, false);
                        if (rs_item_normal_text_color != 0)
                            colourItemTextByPostion(_lastActivateIndex, false);
                    }
                    // mark activate
                    _lastActivateIndex = getLayoutPosition();
                    if (rs_item_activate_bg_drawable_res != 0)
                        _colourItemStyle(view,true);
                    if (rs_item_activate_text_color != 0)
                        _colourItemText((ViewGroup)view, true);
                }
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gain records the position as the last selected index; loss leaves the
                // index unchanged.
                if (hasFocus) {
                    int position = getLayoutPosition();
                    if (_recyclerViewItemSelectedListener != null) {
                        _recyclerViewItemSelectedListener.recyclerViewItemSelected(v, true, position);
                    }
                    _lastSelectIndex = position;
                    _isFocused = true;

                } else {
                    if (_recyclerViewItemSelectedListener != null) {
                        _recyclerViewItemSelectedListener.recyclerViewItemSelected(v, false, getLayoutPosition());
                    }
                    _isFocused = false;

                }
            }

            @Override
            public boolean onLongClick(View view) {
                if (_onRecyclerViewItemLongClickListener != null) {
                    int position = getLayoutPosition();
                    _onRecyclerViewItemLongClickListener.recyclerviewItemLongClick(view, position);
                }
                // Returning true consumes the long press, so no click follows it, even without a
                // listener.
                return  true;
            }
        }
        /**
         * Title holder: no listeners are set, so titles raise no click, focus or long-click
         * callbacks here.
         */
        public class TViewHolder extends RecyclerView.ViewHolder {

            public TViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    public class InnerHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep the list view reachable.
         */
        private WeakReference<GeneralListView> _list;

        public InnerHandler(GeneralListView list) {
            _list = new WeakReference<>(list);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            _list.get()._handMessage(msg);
        }
    }


    /**
     * Adds mBottomOffset below the last row of a grid or the last item of a linear list. Example:
     * 10 items in 4 columns give 3 rows; the last row starts at 8, so 8 and 9 get the margin.
     */
    static class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mBottomOffset;

        public BottomOffsetDecoration(int bottomOffset) {
            mBottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int dataSize = state.getItemCount();
            // A view not yet bound reports -1 here, which never matches the last-row test in the
            // linear branch.
            int position = parent.getChildAdapterPosition(view);
            // Both custom managers are LinearLayoutManager subclasses; a grid is detected by the
            // subtype.
            LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                int totalRow = dataSize/gridLayoutManager.getSpanCount();
                if (dataSize % gridLayoutManager.getSpanCount() != 0) {
                    totalRow++;
                }
                int lastRow = totalRow -1;
                int firstLastRowItemPosition = gridLayoutManager.getSpanCount() * lastRow;

                if (position >= firstLastRowItemPosition) {
                    outRect.set(0, 0, 0, mBottomOffset);
                } else {
                    outRect.set(0, 0, 0, 0);
                }

            } else {
                if (dataSize > 0 && position == dataSize -1) {
                    outRect.set(0, 0, 0, mBottomOffset);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        }
    }
}
