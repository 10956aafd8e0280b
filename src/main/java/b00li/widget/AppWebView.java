/*
 * A WebView that sets itself up on construction, whichever constructor is used: JavaScript and DOM
 * and database storage on, zoom off, wide viewport, file-URL cross access off, and long clicks
 * consumed. It also drops touch-down and touch-up events that come too soon after the previous
 * accepted one, and offers a one-call way to run a script.
 */
package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AppWebView extends WebView {

	public AppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		_init();
	}

	public AppWebView(Context context) {
		super(context);
		_init();
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_init();
	}

	private void _init() {
		// setting
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setLightTouchEnabled(false);
		ws.setNeedInitialFocus(false);
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		// Any Error from these two setters is swallowed so that construction still finishes.
		try {
			ws.setAllowFileAccessFromFileURLs(false);

		} catch (Error err) {
		}
		try {
			ws.setAllowUniversalAccessFromFileURLs(false);

		} catch (Error err) {

		}
		setInitialScale(100);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSupportZoom(false);

		ws.setBuiltInZoomControls(false);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// 롱 클릭 메뉴 안나오게
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

	}

	// Down/up events repeated within the double-tap timeout (plus 100 ms) are swallowed.
	private long _preDownTime = 0;
	private long _preUpTime = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long downTime = System.nanoTime();
			// nanoTime differences are converted to milliseconds; for example, with a 300 ms
			// double-tap timeout the window is 400 ms. A dropped event does not update the stored
			// time, so the gap is measured from the last event that got through.
			if ((downTime - _preDownTime) / 1000000 <= ViewConfiguration.getDoubleTapTimeout() + 100) {
				return true;

			}
			_preDownTime = downTime;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			long upTime = System.nanoTime();
			if ((upTime - _preUpTime) / 1000000 <= ViewConfiguration.getDoubleTapTimeout() + 100) {
				return true;

			}
			_preUpTime = upTime;
		}

		return super.onTouchEvent(event);
	}

	public void execWebScript(String script) {
		// The null callback discards the script's result.
		this.evaluateJavascript(script, null);
	}
}
