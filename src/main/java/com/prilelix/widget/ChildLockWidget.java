/*
 * A password dialog for the child lock. Pressing OK checks the typed text against the app's child
 * lock. On a match it clears the field and closes the dialog. Otherwise the dialog stays open, the
 * field gets focus again, and an invalid-password toast appears.
 */
package com.prilelix.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import b00li.util.InputMethodUtil;
import b00li.widget.CustomDialog;

import com.prilelix.AppContext;
import com.ellaro.R;

public class ChildLockWidget extends CustomDialog {
	EditText _password;
	Button _btnOK;
	AppContext _appContext;
	
	public ChildLockWidget(Context context, AppContext appContext) {
		super(context, R.layout.child_lock_dialog, false);
		
		_appContext = appContext;
		
		_initView();
	}
	
	private void _initView() {
		InputMethodUtil.installFocusIME((ViewGroup)getContentView(), true);
		
		_password = (EditText)getContentView().findViewById(R.id.password);
		_btnOK = (Button)getContentView().findViewById(R.id.tv_btn_ok);
		_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_appContext.getChildLock().validateChildLock(_password.getText().toString())) {
					// Cleared so the next showing of this dialog starts empty.
					_password.setText("");
					dismiss();
				} else {
					_password.requestFocus();
					_appContext.toast(R.string.childlock_dialog_invalid_password, true);
				}
			}
		});
	}
}
