/*
 * A one-button message dialog built on the alert_dialog layout. Either constructor fills the title
 * and body, from resource ids or from strings, and pressing OK runs an optional caller listener
 * before the dialog always closes.
 */
package com.prilelix.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b00li.widget.CustomDialog;

import com.ellaro.R;

public class AlertWidget extends CustomDialog{
	TextView _title, _content;
	Button _btnOK;
	
	/**
	 * Optional extra action for OK; while it is null the button only dismisses the dialog.
	 */
	View.OnClickListener _onClick;
	
	public AlertWidget(Context context, int titleId, int contentId) {
		super(context, R.layout.alert_dialog, false);
		
		_initView();
		
		_title.setText(titleId);
		_content.setText(contentId);
	}
	
	public AlertWidget(Context context, String title, String content) {
		super(context, R.layout.alert_dialog, false);
		
		_initView();
		
		_title.setText(title);
		_content.setText(content);
	}
	
	/**
	 * Must run before the constructors set any text, because it binds the title and content views
	 * they write to.
	 */
	private void _initView() {
		_title = (TextView)getContentView().findViewById(R.id.tv_title);
		_content = (TextView)getContentView().findViewById(R.id.tv_content);
		
		_btnOK = (Button)getContentView().findViewById(R.id.tv_btn_ok);
		_btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(_onClick != null) 
					_onClick.onClick(v);
				dismiss();
			}
		});
	}
	
	public TextView getTitle() {
		return _title;
	}
	
	public TextView getContent() {
		return _content;
	}
	
	public Button getButton() {
		return _btnOK;
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		_onClick = l;
	}
}
