/*
 * A list-item view for a video entry, with an image from a URL or a resource, a play icon, title,
 * channel name, time text, a 0–100 progress bar and a delete-mode checkbox. _inLayout inflates the
 * layout into this view and binds the children. Each setter then writes to one of them and skips
 * when that view is missing. The widget stores the delete flag and a caller-assigned position,
 * while the checked state lives in the checkbox.
 */
package com.prilelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import b00li.util.ViewUtil;
import b00li.widget.CommonView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.ellaro.R;

public class HistoryVodItemWidget extends CommonView {

    private ConstraintLayout ctly_iv_box;
    private ImageView iv_recorded_logo;
    private ImageView iv_play_icon;
    private TextView tv_title;
    private CheckBox cb_checked;
    private boolean _deleting = false;
    /**
     * Index assigned by the caller; this class never reads it.
     */
    private int _position = 0;
    private TextView tv_channel;
    private TextView tv_time;
    private ProgressBar pb_progress;

    public HistoryVodItemWidget(Context context) {
        super(context);
    }

    public HistoryVodItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryVodItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void _inLayout(Context context, AttributeSet attrs)
    {
        // Inflated without a parent, so params are built here to fill this view and anchor the
        // item to its top-left corner.
        ConstraintLayout itemWidget = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.com_widget_history_vod_item_widget, null, false);
        Constraints.LayoutParams params = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        params.leftToLeft = Constraints.LayoutParams.PARENT_ID;//layout靠左側參照parent
        params.topToTop = Constraints.LayoutParams.PARENT_ID;//layout靠上方參照parent
        itemWidget.setLayoutParams(params);
        this.addView(itemWidget);

        ctly_iv_box = itemWidget.findViewById(R.id.ctly_iv_box);
        iv_recorded_logo = itemWidget.findViewById(R.id.iv_recorded_logo);
        iv_play_icon = itemWidget.findViewById(R.id.iv_play_icon);
        tv_title = itemWidget.findViewById(R.id.tv_title);
        cb_checked = itemWidget.findViewById(R.id.cb_checked);
        tv_channel = itemWidget.findViewById(R.id.tv_channel);
        tv_time = itemWidget.findViewById(R.id.tv_time);
        pb_progress = itemWidget.findViewById(R.id.pb_progress);
    }

    public void setVideoImageRes(int resource)
    {
        // Ids of zero or below are ignored and the current image stays; 0 is never a valid Android
        // resource id.
        if (iv_recorded_logo != null && resource > 0)
        {
            iv_recorded_logo.setImageResource(resource);
        }
    }

    public void setProgress(int p)
    {
        // Accepts a percentage only. For example, 57 fills the bar to 57 of 100, while -1 or 101
        // is ignored and the bar keeps its previous value.
        if (pb_progress != null && p >= 0 && p <= 100)
        {

            pb_progress.setProgress(p);
            pb_progress.setMax(100);
        }
    }

    public void setVideoImage(String url)
    {
        if (iv_recorded_logo != null && url != null)
        {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_recorded_channel_item_image_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_recorded_channel_item_image_height);
            ImageSize size = new ImageSize(width,height);
            // The image is loaded with no display options or listeners and decoded at the item
            // image size from dimension resources.
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(iv_recorded_logo), null, size, null,null);
        }
    }

    public void setText(String title)
    {
        if (tv_title != null && title != null)
            tv_title.setText(title);
    }
    /**
     * Unlike setText, this passes a null name through, which clears the label.
     */
    public void setChannelName(String name)
    {
        if (tv_channel != null)
            tv_channel.setText(name);
    }

    public void check(boolean checked)
    {
        if (cb_checked != null)
        {
            cb_checked.setChecked(checked);
        }
    }
    public boolean isDeleting() {
        return _deleting;
    }
    /**
     * Returns false when the checkbox was never bound.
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
    /**
     * Both time setters also force the label visible; this one shows the caller's text as given.
     */
    public void setTimeText(String time)
    {
        if (tv_time != null)
        {
            tv_time.setText(time);
            tv_time.setVisibility(VISIBLE);
        }
    }
    /**
     * Formats the int through ViewUtil.ToHHMMSS before showing it.
     */
    public void setTime(int time)
    {
        if (tv_time != null)
        {
            tv_time.setText(ViewUtil.ToHHMMSS(time));
            tv_time.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing when the icon view is missing; hiding uses GONE, so the icon frees its space.
     */
    public void showPlayIcon(boolean show)
    {
        if (iv_play_icon == null)
            return;

        if (show)
        {
            iv_play_icon.setVisibility(VISIBLE);
        }
        else
        {
            iv_play_icon.setVisibility(GONE);
        }
    }

    /**
     * The checkbox is shown only in delete mode and is otherwise GONE; the flag is stored after
     * the view changes.
     */
    public void setDeleteState(boolean deleting)
    {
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
    /**
     * No null check here, so _inLayout must have bound the checkbox before this or
     * checkBoxHasOnClickHandlers is called.
     */
    public void setCheckBoxClickHandler(View.OnClickListener onClick) {
        cb_checked.setOnClickListener(onClick);
    }

    public boolean checkBoxHasOnClickHandlers() {
        return cb_checked.hasOnClickListeners();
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
