/*
 * Builds a focusable, clickable navigation item whose content is made in code from XML attributes.
 * The content is either an image or a text title, plus an optional marker icon to its left, inside
 * an inner root inset by a margin. setCheck switches the background, image and text color between
 * checked and normal variants, taken from StateListDrawables, and shows the icon only while
 * checked. Clicks go through one listener installed on super. That listener fans out to three
 * slots in a fixed order: item, user, then the built-in slot, which checks the item by default.
 */
package com.prilelix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b00li.util.Logger;
import b00li.util.ViewUtil;

import com.ellaro.R;

import java.lang.reflect.Method;

public class NavigatorItem extends ConstraintLayout {

    /**
     * Preset in _inLayout to a handler that checks the item. Because it is already filled, calls
     * to the public setOnClickListener fill the other two slots.
     */
    private OnClickListener _onClickListener;
    private OnClickListener _onItemClickListener;
    private OnClickListener _onUserClickListener;

    /**
     * The text fields are filled from attributes only when the item is not an image.
     */
    private int _tvSize;
    private int _tvColor;
    private int _tvCheckedColor;
    private int _iconWidth;
    private int _iconHeight;
    private int _iconMarginRight;
    private int _imgWidth;
    private int _imgHeight;
    private String _tvText;

    private boolean _checked = false;
    /**
     * Both stay null if itemBg is missing or is not a StateListDrawable, and then setCheck clears
     * the inner background.
     */
    private Drawable _ItemCheckedBg;
    private Drawable _ItemNormalBg;
    private Drawable _iconRes;

    /**
     * Stays false when the item is built without attributes. In that case no title or image view
     * exists, and setTitle does nothing.
     */
    private boolean _isImage;
    private Drawable _ImgRes;
    private Drawable _ImgResChecked;
    private Drawable _ImgResNormal;

    private ConstraintLayout _rootView;
    private TextView _navTitle;
    private ImageView _navIcon;
    private ImageView _navImg;

    public NavigatorItem(Context context) {
        super(context);
        // Without attributes, only the inner root and the click routing are set up.
        this._inLayout(context, null);
    }

    public NavigatorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._inLayout(context, attrs);
    }

    public NavigatorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this._inLayout(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        if(_onClickListener == null) {
            _onClickListener = l;
        } else if(_onItemClickListener == null) {
            _onItemClickListener = l;
        } else {
            _onUserClickListener = l;
        }
    }

    /**
     * Skips the built-in slot. Once the item slot is taken, each call replaces the user slot.
     */
    public void setOnUserClickListener(OnClickListener listener) {
        if(_onItemClickListener == null) {
            _onItemClickListener = listener;
        } else {
            _onUserClickListener = listener;
        }
    }

    /**
     * Each view is null-checked because an item has either an image or a title, and possibly no
     * icon. The image changes only when the matching state variant was found.
     */
    public void setCheck(boolean checked) {
        if(checked) {
            _rootView.setBackground(_ItemCheckedBg);

            if(_navIcon != null) {
                _navIcon.setVisibility(VISIBLE);
            }

            if(_navImg != null && _ImgResChecked != null) {
                _navImg.setImageDrawable(_ImgResChecked);
            }

            if(_navTitle != null) {
                _navTitle.setTextColor(_tvCheckedColor);
            }
        } else {
            _rootView.setBackground(_ItemNormalBg);

            if(_navIcon != null) {
                _navIcon.setVisibility(INVISIBLE);
            }

            if(_navImg != null && _ImgResNormal != null) {
                _navImg.setImageDrawable(_ImgResNormal);
            }

            if(_navTitle != null) {
                _navTitle.setTextColor(_tvColor);
            }
        }

        _checked = checked;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Looks up, through reflection on StateListDrawable, the index of the drawable matching the
     * one-entry state set and returns that drawable. Any failure prints the stack trace and
     * returns null.
     */
    public Drawable getStateDrawable(StateListDrawable list, int state) {
        try {
            int[] stateSet = {state};
            Method getStateDrawableIndex = StateListDrawable.class.getMethod("getStateDrawableIndex", stateSet.getClass());
            Method getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);
            // The int array is wrapped in an Object array, so invoke receives it as a single
            // argument.
            int idx =(int)getStateDrawableIndex.invoke(list, new Object[]{new int []{state}});
            return (Drawable) getStateDrawable.invoke(list, idx);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Ignored for image items, and also when no title view was created.
     */
    public void setTitle(String title) {
        if (_isImage == false) {
            if (_navTitle != null) {
                _tvText = title;
                _navTitle.setText(title);
            }
        }
    }

    private void  _inLayout(Context context, AttributeSet attrs) {
        setFocusable(true);

        //create inside view
        _rootView = new ConstraintLayout(context);
        ConstraintLayout.LayoutParams params =  new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The same margin is applied on all four sides, so the inner background is inset from the
        // item's bounds by that amount.
        int margin = (int) getResources().getDimension(R.dimen.fragment_tab_item_layout_underline_height);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        _rootView.setLayoutParams(params);
        // The inner root stays unfocusable, so focus remains on the item itself.
        _rootView.setFocusable(false);
        setFocusable(true);
        setClickable(true);
        _onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheck(true);
            }
        };
        addView(_rootView);

        // Calling super bypasses the override above, so this dispatcher becomes the real view
        // listener and never takes a slot.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed order: item slot, user slot, then the built-in slot last, so external
                // listeners run before the item checks itself.
                if(_onItemClickListener != null) {
                    _onItemClickListener.onClick(v);
                }

                if(_onUserClickListener != null) {
                    _onUserClickListener.onClick(v);
                }

                if(_onClickListener != null) {
                    _onClickListener.onClick(v);
                }

                Logger.log(Log.VERBOSE, "navigator item click fire  _onUserClickListener:" + _onUserClickListener);
            }
        });

        if(attrs != null) {
            //load attributes
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.NavigatorItem);
            try {
                Drawable bgDrawable = typedArray.getDrawable(R.styleable.NavigatorItem_itemBg);
                // The instanceof test already rejects null.
                if (bgDrawable != null && bgDrawable instanceof StateListDrawable) {
                    StateListDrawable stateListDrawable = (StateListDrawable) bgDrawable;
                    // The checked variant is the entry matching state_checked, and the normal one
                    // matches state_empty.
                    _ItemCheckedBg = getStateDrawable(stateListDrawable, android.R.attr.state_checked);
                    _ItemNormalBg = getStateDrawable(stateListDrawable, android.R.attr.state_empty);
                }

                // Defaults to true, so an item declared without isImg is an image item.
                _isImage = typedArray.getBoolean(R.styleable.NavigatorItem_isImg, true);

                if (_isImage) {
                    _ImgRes = typedArray.getDrawable(R.styleable.NavigatorItem_imgRes);

                    if (_ImgRes instanceof StateListDrawable) {
                        StateListDrawable stateListDrawable = (StateListDrawable) _ImgRes;
                        _ImgResChecked = getStateDrawable(stateListDrawable, android.R.attr.state_checked);
                        _ImgResNormal = getStateDrawable(stateListDrawable, android.R.attr.state_empty);
                    }

                    // A missing size falls back to 0 pixels.
                    _imgWidth = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_imgWidth, 0);
                    _imgHeight = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_imgHeight, 0);
                } else {
                    // If absent, the size falls back to 10 px and both colors to 0.
                    _tvSize = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_tvSize,10);
                    _tvColor = typedArray.getColor(R.styleable.NavigatorItem_tvColor,0);
                    _tvCheckedColor = typedArray.getColor(R.styleable.NavigatorItem_tvCheckedColor,0);
                    _tvText = typedArray.getString(R.styleable.NavigatorItem_tvTextRes);
                }

                if (_isImage) { //create image view
                    _navImg = new ImageView(context);
                    // Centered in the inner root on both axes.
                    ConstraintLayout.LayoutParams imgParam = new ConstraintLayout.LayoutParams(_imgWidth, _imgHeight);
                    imgParam.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    imgParam.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    imgParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    imgParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    _navImg.setLayoutParams(imgParam);
                    _navImg.setImageDrawable(_ImgRes);
                    _navImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The generated id lets the icon constrain itself to this view.
                    _navImg.setId(ViewUtil.generateViewId());
                    _rootView.addView(_navImg);
                } else {    //create text view
                    _navTitle = new TextView(context);
                    ConstraintLayout.LayoutParams titleParam = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    titleParam.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    titleParam.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    titleParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    titleParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    _navTitle.setLayoutParams(titleParam);
                    _navTitle.setId(ViewUtil.generateViewId());
                    // Pixel units, since the size was read as a pixel dimension.
                    _navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, _tvSize);
                    _navTitle.setTextColor(_tvColor);
                    _navTitle.setClickable(false);

                    if(_tvText != null) {
                        _navTitle.setText(_tvText);
                    }
                    _rootView.addView(_navTitle);
                }

                _iconRes = typedArray.getDrawable(R.styleable.NavigatorItem_iconRes);

                if(_iconRes != null) {
                    _iconWidth = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_iconWidth,0);
                    _iconHeight = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_iconHeight,0);
                    // The dimen resource is the default margin, and an iconMarginRight attribute
                    // overrides it.
                    _iconMarginRight = (int) getResources().getDimension(R.dimen.navigator_widget_item_checked_icon_margin_right);
                    _iconMarginRight = typedArray.getDimensionPixelSize(R.styleable.NavigatorItem_iconMarginRight,_iconMarginRight);
                    _navIcon = new ImageView(context);
                    ConstraintLayout.LayoutParams iconParam = new ConstraintLayout.LayoutParams(_iconWidth,_iconHeight);
                    // The icon sits to the left of whichever content view exists, and is centered
                    // vertically.
                    if (_isImage) {
                        iconParam.rightToLeft = _navImg.getId();

                    } else {
                        iconParam.rightToLeft = _navTitle.getId();
                    }
                    iconParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    iconParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    iconParam.rightMargin = _iconMarginRight;
                    _navIcon.setLayoutParams(iconParam);
                    _navIcon.setImageDrawable(_iconRes);
                    _rootView.addView(_navIcon);
                    // Hidden until setCheck(true); INVISIBLE still keeps its place in the layout.
                    _navIcon.setVisibility(INVISIBLE);
                }
            } catch (Exception e) {
                // Setup stops at the first exception and keeps the views added so far. The finally
                // block still recycles the TypedArray.
                e.printStackTrace();
            } finally {
                if(typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
    }

    /**
     * After this call, clicks reach no slot, so the item no longer checks itself when clicked.
     */
    public void destory() {
        _onClickListener = null;
        _onItemClickListener = null;
        _onUserClickListener = null;
    }
}
