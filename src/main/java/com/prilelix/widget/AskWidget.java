/*
 * A two-button confirm dialog that can answer itself after a countdown. showModal resets the count
 * and shows it on whichever button is the default. A repeating timer then lowers the count and
 * refreshes that label each tick. When the count passes zero, the timer dismisses the dialog and
 * clicks the default button as a user would. The listeners set through setOKHandler and
 * setCancelHandler therefore also fire on that automatic click.
 */
package com.prilelix.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b00li.util.Timer;
import b00li.widget.CustomDialog;

import com.ellaro.R;

public class AskWidget extends CustomDialog {
	/**
	 * Starting count for each showModal; zero turns the countdown off.
	 */
	private int _countTotal;
	private boolean _defaultOK;
	private int _countDown;
	
	private Handler _handler = new Handler();
	
	public AskWidget(Context context, int countDown, boolean defaultOK) {
		super(context, R.layout.ask_widget, false);
		_countTotal = countDown;
		_defaultOK = defaultOK;
	}
	
	@Override
	public void setTitle(int id) {
		TextView tv = (TextView)getContentView().findViewById(R.id.tv_title);
		tv.setText(id);
	}
	
	public void setContent(int id) {
		TextView tv = (TextView)getContentView().findViewById(R.id.tv_content);
		tv.setText(id);
	}
	
	public void setTitle(String txt) {
		TextView tv = (TextView)getContentView().findViewById(R.id.tv_title);
		tv.setText(txt);
	}
	
	public void setContent(String txt) {
		TextView tv = (TextView)getContentView().findViewById(R.id.tv_content);
		tv.setText(txt);
	}
	
	private void updateText() {
		Button btnOK = (Button)getContentView().findViewById(R.id.tv_btn_ok);
		String strOK = getContentView().getResources().getString(R.string.ask_ok);
		
		// Only the default button shows the count. For example, with the count at 3 and defaultOK
		// true, OK shows "(3)" in place of %s, and cancel shows no number.
		if(_countDown == 0 || !_defaultOK)
			btnOK.setText(strOK.replace("%s", ""));
		else
			btnOK.setText(strOK.replace("%s", "(" + _countDown + ")"));
		
		Button btnCancel = (Button)getContentView().findViewById(R.id.tv_btn_back);
		String strCancel = getContentView().getResources().getString(R.string.ask_cancel);
		
		if(_countDown == 0 || _defaultOK)
			btnCancel.setText(strCancel.replace("%s", ""));
		else
			btnCancel.setText(strCancel.replace("%s", "(" + _countDown + ")"));
	}
	
	public void setOKHandler(View.OnClickListener okClick) {
		Button btnOK = (Button)getContentView().findViewById(R.id.tv_btn_ok);
		btnOK.setOnClickListener(okClick);
	}
	
	public void setCancelHandler(View.OnClickListener cancelClick) {
		Button btnCancel = (Button)getContentView().findViewById(R.id.tv_btn_back);
		btnCancel.setOnClickListener(cancelClick);
		
		// Cancelling the dialog, not only pressing the button, also reaches the cancel listener,
		// which gets the cancel button as its view.
		final View.OnClickListener click = cancelClick;
		final Button btn = btnCancel;
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(click != null)
					click.onClick(btn);
			}
		});
	}
	
	@Override
	public boolean showModal() {
		// Returns at once if the dialog is already modal, so a second timer is never started.
		if(isModaling())
			return false;
		
		_countDown = _countTotal;
		updateText();
		
		Timer timer = null;
		// Trace with a total of 3 and defaultOK true: the ticks show (2), then (1), then no number
		// at 0. The fourth tick takes the count to -1, stops the timer and clicks OK.
		if(_countDown != 0) {
			timer = new Timer() {
				@Override
				protected void onTimeout() {
					_countDown--;
					if(_countDown < 0) {
						stop();
						
						_countDown = 0;
						dismiss();
						
						Button btn;
						if(_defaultOK)
							btn = (Button)getContentView().findViewById(R.id.tv_btn_ok);
						else  
							btn = (Button)getContentView().findViewById(R.id.tv_btn_back);
						btn.performClick();
					} else {
						updateText();
					}
				}
			}; 
			
			timer.setInterval(1000);
			timer.setSingleShot(false);
			timer.start();
		}
		
		show();
		// Posted so the focus request runs after show() has returned, putting focus on the default
		// button.
		_handler.post(new Runnable() {

			@Override
			public void run() {
				if(_defaultOK)
					getContentView().findViewById(R.id.tv_btn_ok).requestFocus();
				else
					getContentView().findViewById(R.id.tv_btn_back).requestFocus();
			}
		});
		
		boolean ret = super.showModal();
		if(timer != null)
			timer.stop();
		
		return ret;
	}
}
