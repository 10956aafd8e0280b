package com.prilelix.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import b00li.widget.CommonView;

import com.ellaro.R;

/**
 * An item of the settings page's setup list: an icon and a title. An activated item shows its
 * activated icon and its activated (highlighted) background.
 */
public class SettingNavItemWidget extends CommonView {

    private ConstraintLayout sniw_item;
    private ImageView iv_nav_icon;
    private TextView tv_nav_title;
    /**
     * -1 means no icon.
     */
    private int _navIconRes = -1;
    private int _navActivatedIconRes = -1;
    private boolean _activated = false;

    public SettingNavItemWidget(Context context) {
        super(context);
    }

    public SettingNavItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingNavItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attrs)
    {
        // Inflated without a parent, so the XML root's layout params are not applied. The
        // MATCH_PARENT params below replace them.
        sniw_item = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.com_view_setting_nav_item_widget, null, false);
        Constraints.LayoutParams params = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        params.leftToLeft = Constraints.LayoutParams.PARENT_ID;
        params.topToTop = Constraints.LayoutParams.PARENT_ID;
        sniw_item.setLayoutParams(params);
        this.addView(sniw_item);

        iv_nav_icon = sniw_item.findViewById(R.id.iv_nav_icon);
        tv_nav_title = sniw_item.findViewById(R.id.tv_nav_title);
    }

    /**
     * This item handles no messages.
     */
    @Override
    protected void _handMessage(Message msg) {

    }

    public void setTitleText(String title)
    {
        tv_nav_title.setText(title);
    }

    /**
     * The icon of the normal state. The list refills a recycled item through this, so the icon
     * shown follows the item's current state.
     */
    public void setNavIconRes(int resId)
    {
        _navIconRes = resId;
        _updateIcon();
    }

    public void setNavActivatedIconRes(int resId)
    {
        _navActivatedIconRes = resId;
        _updateIcon();
    }

    /**
     * Swaps to the activated icon and highlights the item; false restores the normal icon and
     * background.
     */
    public void activateItem(boolean activate)
    {
        _activated = activate;
        sniw_item.setActivated(activate);
        _updateIcon();
    }

    private void _updateIcon()
    {
        int resId = _activated ? _navActivatedIconRes : _navIconRes;
        if (resId == -1) {
            iv_nav_icon.setImageDrawable(null);
        } else {
            iv_nav_icon.setImageResource(resId);
        }
    }
}
