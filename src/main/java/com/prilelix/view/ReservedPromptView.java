/*
 * Shows an overlay reminding the user of a reserved program, with the channel name, start time and
 * title, plus watch and cancel buttons. `_inLayout` inflates and binds the views,
 * `setReservedProgram` fills the text and wires the buttons, and `showPrompt` reveals the view.
 * Either button hides the view, then reports to the optional EventCallBack.
 */
package com.prilelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import b00li.tv.ReservedProgram;
import b00li.util.ViewUtil;
import b00li.widget.CommonView;

import com.ellaro.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;

public class ReservedPromptView extends CommonView {

    public static interface EventCallBack {
        void onPlay(ReservedProgram reserved);
        void onCancel();
    }

    private EventCallBack _eventCallBack;
    public void setEventHandle(EventCallBack callBack){
        _eventCallBack = callBack;
    }

    private ReservedProgram _reservedProgram;
    private ConstraintLayout ctly_title, ctly_content, ctly_btnlist;

    private TextView tv_channel, tv_program;
    private Button btn_watch, btn_cancel;

    public ReservedPromptView(Context context) {
        super(context);
    }
    public ReservedPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ReservedPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attrs) {
        // The inflated tree fills this view and is anchored to the parent's left and top edges.
        ConstraintLayout v = (ConstraintLayout)LayoutInflater.from(getContext()).inflate(R.layout.com_view_reserved_prompt_widget, null, false);
        Constraints.LayoutParams layoutParams = new Constraints.LayoutParams(
                Constraints.LayoutParams.MATCH_PARENT,
                Constraints.LayoutParams.MATCH_PARENT);
        layoutParams.leftToLeft = Constraints.LayoutParams.PARENT_ID;
        layoutParams.topToTop = Constraints.LayoutParams.PARENT_ID;
        v.setLayoutParams(layoutParams);
        addView(v);

        //== bind ==
        ctly_title = v.findViewById(R.id.ctly_title);
        ctly_content = v.findViewById(R.id.ctly_content);
        tv_channel = v.findViewById(R.id.tv_channel);
        tv_program = v.findViewById(R.id.tv_program);

        ctly_btnlist = v.findViewById(R.id.ctly_btnlist);
        btn_watch = v.findViewById(R.id.btn_prompt_watch);
        btn_cancel = v.findViewById(R.id.btn_prompt_cancel);
    }

    /**
     * A null program is ignored and leaves the earlier text and listeners in place. The buttons
     * are wired only here, so they do nothing until this has been called.
     */
    public void setReservedProgram(ReservedProgram reserved, int timeZoneOffsetSec) {
        if(null == reserved)
            return;

        _reservedProgram = reserved;
        if(null != tv_channel)
            tv_channel.setText(_reservedProgram.getChannelName());

        // The offset is in seconds and SimpleTimeZone takes milliseconds. For example, 3600 gives
        // 3,600,000, which is UTC+1. The program time is also in seconds, so it is multiplied by
        // 1000L as a long to avoid int overflow.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(timeZoneOffsetSec*1000, ""));
        cal.setTimeInMillis(_reservedProgram.getProgramTime() * 1000L);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        // Hour and minute in that zone each go through ViewUtil.toTextN(…, 2) and are joined by
        // ":", followed by a space and the program name.
        String text = ViewUtil.toTextN(h, 2) + ":" + ViewUtil.toTextN(m, 2) + " " + _reservedProgram.getName();
        if(null != tv_program)
            tv_program.setText(text);

        btn_watch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is hidden before the callback runs, so a callback may show it again
                // without being undone.
                setVisibility(View.GONE);
                if(null != _eventCallBack)
                    _eventCallBack.onPlay(_reservedProgram);
            }
        });

        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                if(null != _eventCallBack)
                    _eventCallBack.onCancel();
            }
        });

    }

    /**
     * Puts focus on the watch button, so a remote's OK key starts playback right away.
     */
    public void showPrompt() {
        setVisibility(View.VISIBLE);
        btn_watch.requestFocus();
    }
};
