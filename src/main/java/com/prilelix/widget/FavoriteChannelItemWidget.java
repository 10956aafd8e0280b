/*
 * A list-item view for a favourite channel, showing a rounded logo loaded by URL, a title, and a
 * checkbox used in delete mode. _inLayout inflates the item layout into this view and binds the
 * child views. The setters then write to those views, and most of them skip silently when a view
 * was not bound or the value is null. The widget stores the delete flag and a caller-assigned
 * position, while the checked state lives in the checkbox itself.
 */
package com.prilelix.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import b00li.widget.CommonView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.ellaro.R;

public class FavoriteChannelItemWidget extends CommonView {

    private CheckBox cb_checked;
    private TextView tv_title;
    private ImageView iv_channel_logo;
    /**
     * Mirrors the last setDeleteState call; false until that is called.
     */
    private boolean _deleting = false;
    /**
     * Index the caller assigns; nothing in this class reads it.
     */
    private int _position = 0;

    public FavoriteChannelItemWidget(Context context) {
        super(context);
    }

    public FavoriteChannelItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoriteChannelItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void _inLayout(Context context, AttributeSet attrs)
    {
        // Inflated without a parent, so the layout params are built here to fill this view and pin
        // the item to its top-left corner.
        ConstraintLayout itemWidget = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.com_view_favorite_channel_item_widget, null, false);
        Constraints.LayoutParams params = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        params.leftToLeft = Constraints.LayoutParams.PARENT_ID;//layout靠左側參照parent
        params.topToTop = Constraints.LayoutParams.PARENT_ID;//layout靠上方參照parent
        itemWidget.setLayoutParams(params);
        this.addView(itemWidget);

        iv_channel_logo = itemWidget.findViewById(R.id.iv_channel_logo);
        tv_title = itemWidget.findViewById(R.id.tv_title);
        cb_checked = itemWidget.findViewById(R.id.cb_checked);
    }



    /**
     * This widget handles no messages.
     */
    @Override
    protected void _handMessage(Message msg) {

    }


    public void setDeleteState(boolean deleting)
    {
        // The checkbox is visible only while deleting and GONE otherwise, so in normal mode it
        // takes no space.
        if (deleting)
        {
            _setCheckboxVisible(true);
        }
        else
        {
            _setCheckboxVisible(false);
        }
        _deleting = deleting;
    }

    public boolean isDeleting() {
        return _deleting;
    }

    public void setText(String title)
    {
        if (tv_title != null && title != null)
            tv_title.setText(title);
    }

    /**
     * Unlike the other setters this has no null check, so _inLayout must already have bound the
     * checkbox.
     */
    public void setCheckBoxClickHandler(View.OnClickListener onClick) {
        cb_checked.setOnClickListener(onClick);
    }

    /**
     * Lets a caller attach a handler only once; it needs the same bound checkbox as
     * setCheckBoxClickHandler.
     */
    public boolean checkBoxHasOnClickHandlers() {
        return cb_checked.hasOnClickListeners();
    }

    public void setChannelLogo(String url)
    {
        if (iv_channel_logo != null && url != null)
        {
            // The logo corners are rounded by a dimension resource, and the image is decoded at
            // the item width and height from resources, with no loading listeners.
            DisplayImageOptions imageLoaderOption = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int)getResources().getDimension(R.dimen.fragment_cem_channel_list_item_iv_round_ness))).build();
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_favorite_channel_item_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_favorite_channel_item_height);
            ImageSize size = new ImageSize(width,height);
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(iv_channel_logo), imageLoaderOption, size, null,null);
        }
    }

    private void _setCheckboxVisible(boolean visible)
    {
        if (cb_checked != null)
        {
            if (visible)
            {
                cb_checked.setVisibility(VISIBLE);
            }
            else
            {
                cb_checked.setVisibility(GONE);
            }
        }
    }
    public void check(boolean checked)
    {
        if (cb_checked != null)
        {
            cb_checked.setChecked(checked);
        }
    }
    /**
     * Reports false when the checkbox was never bound.
     */
    public boolean checked()
    {
        if (cb_checked != null)
        {
            return cb_checked.isChecked();
        }
        else
        {
            return false;
        }
    }

    public void setPosition(int position)
    {
        _position = position;
    }

    public int getPosition()
    {
        return _position;
    }
}
