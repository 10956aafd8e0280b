package com.prilelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import b00li.util.Logger;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab bar fixed to MODE_FIXED and made focusable in every constructor through _initLayout. On each
 * attach it installs a tab listener and a focus listener that only log. setTabsBackground reaches
 * into the TabLayout's child views: child 0 is taken as the tab strip and its child at the given
 * index as one tab, both as LinearLayout. If either lookup returns null, for example an index past
 * the last tab, nothing changes; a child of another type makes the cast throw.
 */
public class FragmentTabsLayout extends TabLayout {
    private OnTabSelectedListener _tabListener;

    public
    FragmentTabsLayout(Context context) {
        super(context);
        _initLayout(context, null);
    }

    public FragmentTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initLayout(context, attrs);
    }

    public
    FragmentTabsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initLayout(context, attrs);
    }

    /**
     * Runs on every attach to a window. The tab listener of the previous attach is removed before
     * the new one is added, and the focus listener is replaced.
     */
    @Override
    protected
    void onAttachedToWindow() {
        super.onAttachedToWindow();

        removeOnTabSelectedListener(_tabListener);
        addOnTabSelectedListener(_tabListener = new OnTabSelectedListener() {
            @Override
            public
            void onTabSelected(Tab tab) {
                Logger.log(Log.VERBOSE, "onTabSelected0");
            }

            @Override
            public
            void onTabUnselected(Tab tab) {
                Logger.log(Log.VERBOSE, "onTabUnselected");
            }

            @Override
            public
            void onTabReselected(Tab tab) {
                Logger.log(Log.VERBOSE, "onTabReselected");
            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public
            void onFocusChange(View v, boolean hasFocus) {
                Logger.log(Log.VERBOSE, "onFocusChange:" + hasFocus);
            }
        });
    }

    private
    void _initLayout(Context context, AttributeSet attrs) {
        this.setTabMode(TabLayout.MODE_FIXED);
        this.setFocusable(true);
    }

    public
    void setTabsBackground(int index, int resID) {
        LinearLayout tabStrip = (LinearLayout) this.getChildAt(0);
        if (tabStrip != null) {
            // getChildAt returns null for an out-of-range index, so a bad index is ignored here.
            LinearLayout layout = (LinearLayout) tabStrip.getChildAt(index);
            if (layout != null) {
                layout.setBackgroundResource(resID);
                layout.setFocusable(true);
            }
        }
    }
}
