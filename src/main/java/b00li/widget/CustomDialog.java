/*
 * Wraps an AlertDialog around an inflated layout and adds window sizing, placement, an optional
 * background image, dimming control and a blocking modal mode. The content view is installed only
 * on the first show, and _showing, _attached and _modaling track state across show, hide and
 * dismiss. showModal runs a nested message loop that ends when hide, dismiss or a cancel posts a
 * runnable throwing CancelModalException.
 */
package b00li.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import b00li.util.Logger;
import java.io.InputStream;

public class CustomDialog {

	private AlertDialog _dlg;
	private View _contentView;
	private boolean _attached;
	private boolean _modaling;
	/**
	 * Built with new Handler(), so it posts to the looper of the thread that created the dialog;
	 * showModal must run on that thread for its loop to receive the ending exception.
	 */
	private Handler _handler;
	private boolean _showing;
	/**
	 * Set from the fullscreen argument; when true, the content goes through setView inside the
	 * dialog's themed frame instead of replacing the window content.
	 */
	private boolean _keepTheme;
	private int _width = 0;
	private int _height = 0;
	private boolean _hideStatusBar = false;
	private int _position = Gravity.CENTER;

	/**
	 * Read only on the first show, so it must be set before that.
	 */
	public boolean noDIM = false;

	private OnCancelListener _onCancel;

	public CustomDialog(Context context, int contentLayoutID, boolean fullscreen) {
		_dlg = new AlertDialog.Builder(context).create();
		LayoutInflater li = LayoutInflater.from(context);
		_contentView = li.inflate(contentLayoutID, null);
		_attached = false;
		_modaling = false;
		_handler = new Handler();
		_showing = false;
		_keepTheme = fullscreen;
		_dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel goes through hide so that a running modal loop also ends, then the
				// caller's listener runs.
				hide();
				if (_onCancel != null) {
					_onCancel.onCancel(dialog);
				}

			}
		});
		_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_showing = false;
			}
		});

	}

	public CustomDialog(Context context, int contentLayoutID, boolean fullscreen, boolean hideStatusBar, int width, int height) {
		this(context, contentLayoutID, fullscreen);
		_width = width;
		_height = height;
		_hideStatusBar = hideStatusBar;
	}

	public CustomDialog(Context context, int contentLayoutID, boolean fullscreen, boolean hideStatusBar, int width, int height, int position) {
		this(context, contentLayoutID, fullscreen, hideStatusBar, width, height);
		_position = position;
	}

	public void setCancelable(boolean cancelable) {
		_dlg.setCancelable(cancelable);
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		_dlg.setCanceledOnTouchOutside(cancel);
	}

	public void setOnCancelListener(OnCancelListener onCancel) {
		_onCancel = onCancel;
	}

	public void setTitle(CharSequence title) {
		_dlg.setTitle(title);
	}

	public void setTitle(int resID) {
		_dlg.setTitle(resID);
	}

	public View getContentView() {
		return _contentView;
	}

	public void setWindowBackground(int bkResNo) {
		if (_dlg != null) {
			if (bkResNo == 0)
				_dlg.getWindow().setBackgroundDrawable(null);
			else {

				// The raw resource is decoded as an RGB_565 bitmap, and the stream is closed by
				// try-with-resources; on any failure the trace is printed and the background is
				// left as it was.
				try (InputStream in = getContentView().getResources().openRawResource(bkResNo)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					Drawable drawable = new BitmapDrawable(getContentView().getResources(), bitmap);
					_dlg.getWindow().setBackgroundDrawable(drawable);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void show() {

		if (_showing == false) {
			_showing = true;

			if (_attached) {
				_dlg.show();
				// Later shows return here, so the focus-flag clearing and noDIM handling below
				// apply only on the first show.
				return;
			} else {
				_attached = true;

				if (_keepTheme) {
					_dlg.setView(_contentView, 4, 4, 4, 4);
					_dlg.show();
				} else {
					_dlg.show();
					Window wnd = _dlg.getWindow();
					if (wnd == null)
						return;

					ViewGroup.LayoutParams params;
					// A non-zero _width sizes the window to _width by _height, makes it fullscreen
					// and stretches the content; with 0, the content wraps.
					if (_width != 0) {
						wnd.setLayout(_width, _height);
						wnd.setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					} else {
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					if (_hideStatusBar) {
						wnd.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
						wnd.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					}

					wnd.setGravity(_position);
					_dlg.setContentView(_contentView, params);
					try {

						// The cast works only when the content's parent gives it FrameLayout
						// params; otherwise the content keeps its gravity and a warning is logged.
						FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) _contentView.getLayoutParams();
						if (frameParams != null) {
							frameParams.gravity = Gravity.CENTER_HORIZONTAL;
							_contentView.setLayoutParams(frameParams);
						}
					} catch (ClassCastException ex) {
						ex.printStackTrace();
						Logger.log(Log.WARN, "dialog's layout is not FrameLayout");
					}
					wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				}
			}

			// Clearing both flags makes the window focusable and lets it interact with the input
			// method.
			_dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			if (noDIM) {
				WindowManager.LayoutParams attributes = _dlg.getWindow().getAttributes();
				attributes.dimAmount = 0.0f;    // 0 = no dim, 1 = max dim.
				_dlg.getWindow().setAttributes(attributes);
			}

		}

	}

	static class CancelModalException extends RuntimeException {
		public CancelModalException() {
		}
	}

	public boolean showModal() {
		// Returns false without waiting if a modal loop is already running; otherwise it blocks
		// until the loop ends and returns true.
		if (_modaling)
			return false;
		show();
		_modaling = true;

		try {
			_dlg.getContext().getMainLooper();
			// Looper.loop() keeps dispatching this thread's messages until the posted runnable
			// throws; the finally block then hides the dialog and resets the flags.
			Looper.loop();
		} catch (CancelModalException e) {

		} finally {
			_dlg.hide();
			_showing = false;
			_modaling = false;
		}
		return true;
	}

	public void hide() {
		_dlg.hide();
		_showing = false;
		if (_modaling) {
			// Posted at the front of the queue so the loop ends before other pending messages run;
			// the second check skips the throw if the modal has already ended.
			_handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (_modaling) {
						throw new CancelModalException();
					}
				}
			});
		}
	}

	private void _hide() {
		// Unlike hide, this leaves the dialog window alone, because dismiss closes it right after.
		_showing = false;
		if (_modaling) {
			_handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (_modaling) {
						throw new CancelModalException();
					}
				}
			});
		}
	}

	public boolean isShowing() {
		if (_dlg.getWindow() == null)
			return false;
		return (_showing && _dlg.isShowing());
	}

	public AlertDialog getDialog() {
		return _dlg;
	}

	public boolean isAttachedToWindow() {
		return (_dlg.getWindow() != null);
	}

	public boolean isModaling() {
		return (_modaling && isShowing());
	}

	public void dismiss() {
		_hide();
		_dlg.dismiss();
	}
}
