/*
 * Styles a Material TabLayout with centered, fixed-width tabs and gives the first two tabs
 * separate left and right background selectors. That gives them a segmented look.
 */
package com.prilelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.ellaro.R;

public class UserLoginTabsLayout extends TabLayout {
    public UserLoginTabsLayout(Context context) {
        super(context);
        _initLayout(context, null);
    }

    public UserLoginTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initLayout(context, attrs);
    }

    public UserLoginTabsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initLayout(context, attrs);
    }

    /**
     * Runs on attach, so it styles the tabs that exist then. Child 0 is the tab strip, and its
     * children are the tab views. Tab 0 gets the left selector, tab 1 the right, and any further
     * tabs keep their default background.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for(int i = 0; i < getTabCount(); i++) {
            if(i == 0) {
                ((LinearLayout)((LinearLayout) getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.tab_left_background_selector);
            }
            else if(i == 1) {
                ((LinearLayout)((LinearLayout) getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.tab_right_background_selector);
            }
        }
    }

    private void _initLayout(Context context, AttributeSet attrs) {
        setTabGravity(GRAVITY_CENTER);
        setTabMode(MODE_FIXED);
    }

}
