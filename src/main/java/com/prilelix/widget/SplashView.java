package com.prilelix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.JobProgress;

import com.ellaro.R;

/**
 * The start-up screen over the main screen: logo and brand, then the load progress and the text of
 * the job that runs, both from a JobProgress. It builds its children in code. It goes away (GONE)
 * once the progress reaches 100, or at once when the progress already is 100.
 */
public class SplashView extends ConstraintLayout {

    private JobProgress _jobProgress;
    /**
     * -1 means not registered.
     */
    private int _progressListenerId = -1;
    private int _statusListenerId = -1;

    private ImageView _logo;
    private ImageView _brand;
    private ProgressBar _progressBar;
    private TextView _progressText;
    private TextView _jobText;

    public SplashView(Context context) {
        super(context);
        this._inLayout(context, null);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._inLayout(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this._inLayout(context, attrs);
    }

    /**
     * Follows jobProgress from now on, in place of any earlier one. MainUI removes this view from
     * its parent in its own progress listener at 100, which runs after this one, so this view only
     * hides itself and stays in its parent.
     */
    public void setJobProgess(JobProgress jobProgress) {
        _removeListeners();
        _jobProgress = jobProgress;

        int progress = jobProgress.getProgress();
        if (progress == 100) {
            // Loading finished before this view existed, e.g. when MainUI is created again.
            setVisibility(GONE);
            return;
        }
        _showProgress(progress);

        _progressListenerId = jobProgress.addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
            @Override
            public void onListen(Integer jobId, Integer progress, String jobMessage, b00li.tv.Error error) {
                _showProgress(progress);
                if (progress == 100) {
                    _removeListeners();
                    setVisibility(GONE);
                }
            }
        });
        // The running job's text comes at its start and again every 2 s while it runs.
        _statusListenerId = jobProgress.addStatusMessageListener(new IListener1<String>() {
            @Override
            public void onListen(String message) {
                _jobText.setText(message);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _removeListeners();
    }

    private void _showProgress(int progress) {
        _progressBar.setProgress(progress);
        _progressText.setText(progress + "%");
    }

    private void _removeListeners() {
        if (_jobProgress == null) {
            return;
        }
        if (_progressListenerId != -1) {
            _jobProgress.removeProgressListener(_progressListenerId);
            _progressListenerId = -1;
        }
        if (_statusListenerId != -1) {
            _jobProgress.removeStatusMessageListener(_statusListenerId);
            _statusListenerId = -1;
        }
    }

    private int _dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * A column centred in this view: logo, brand (only with brandRes), progress bar, percentage and
     * job text. Without attrs the logo is splash_view_logo at its default size and there is no brand.
     */
    private void _inLayout(Context context, AttributeSet attrs) {
        Drawable logoRes = null;
        Drawable brandRes = null;
        int logoWidth = getResources().getDimensionPixelSize(R.dimen.splash_view_logo_width);
        int logoHeight = getResources().getDimensionPixelSize(R.dimen.splash_view_logo_height);
        int brandWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int brandHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SplashView);
            try {
                logoRes = typedArray.getDrawable(R.styleable.SplashView_logoRes);
                logoWidth = typedArray.getDimensionPixelSize(R.styleable.SplashView_logoWidth, logoWidth);
                logoHeight = typedArray.getDimensionPixelSize(R.styleable.SplashView_logoHeight, logoHeight);
                brandRes = typedArray.getDrawable(R.styleable.SplashView_brandRes);
                brandWidth = typedArray.getDimensionPixelSize(R.styleable.SplashView_brandWidth, brandWidth);
                brandHeight = typedArray.getDimensionPixelSize(R.styleable.SplashView_brandHeight, brandHeight);
            } finally {
                typedArray.recycle();
            }
        }
        if (logoRes == null) {
            logoRes = getResources().getDrawable(R.drawable.splash_view_logo);
        }

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ConstraintLayout.LayoutParams columnParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.leftToLeft = 0;
        columnParams.rightToRight = 0;
        columnParams.topToTop = 0;
        columnParams.bottomToBottom = 0;
        column.setLayoutParams(columnParams);
        addView(column);

        _logo = new ImageView(context);
        _logo.setImageDrawable(logoRes);
        _logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(_logo, new LinearLayout.LayoutParams(logoWidth, logoHeight));

        if (brandRes != null) {
            _brand = new ImageView(context);
            _brand.setImageDrawable(brandRes);
            _brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(brandWidth, brandHeight);
            brandParams.topMargin = _dp(12);
            column.addView(_brand, brandParams);
        }

        _progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setMax(100);
        _progressBar.setIndeterminate(false);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(Math.max(logoWidth, _dp(160)), _dp(8));
        barParams.topMargin = _dp(32);
        column.addView(_progressBar, barParams);

        _progressText = _addText(column, Color.WHITE, 16, 8);
        _jobText = _addText(column, Color.LTGRAY, 14, 4);

        _showProgress(0);
    }

    private TextView _addText(LinearLayout column, int color, int sizeSp, int topMarginDp) {
        TextView text = new TextView(column.getContext());
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = _dp(topMarginDp);
        column.addView(text, params);
        return text;
    }
}
