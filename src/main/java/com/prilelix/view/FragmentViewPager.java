/*
 * ViewPager that returns false from executeKeyEvent, so ViewPager's own key handling never turns
 * pages on arrow or tab keys; swipes and code still can. The other overrides only delegate.
 */
package com.prilelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

public
class FragmentViewPager extends ViewPager {
    private FragmentTabsLayout   tbls_content;

    public
    FragmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public
    FragmentViewPager(Context context) {
        super(context);
    }

    @Override
    protected
    void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public
    boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
