/*
 * Abstract ConstraintLayout base. Every constructor calls _inLayout so a subclass builds its
 * content. Subclasses may also opt into a message handler that forwards to _handMessage and is
 * cleared when the view is detached.
 */
package b00li.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.ref.WeakReference;

public abstract class CommonView extends ConstraintLayout {
	public CommonView(@NonNull Context c) {
		super(c);
		// _inLayout runs inside this constructor, before any field initializers of the subclass
		// have run.
		_inLayout(c,null);
	}

	public CommonView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		_inLayout(context,attrs);
	}

	public CommonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_inLayout(context,attrs);
	}
	protected abstract void _inLayout(Context c, AttributeSet attr);

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_destory();
	}


	public class InnerHandler extends Handler {
		/**
		 * The view is held weakly so that queued messages do not keep it reachable.
		 */
		private WeakReference<CommonView> _view;
		public InnerHandler(CommonView v) {
			this._view = new WeakReference<>(v);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			this._view.get()._handMessage(msg);
		}

	}
	protected void _handMessage(Message msg) {
	}
	protected InnerHandler _handler;
	protected boolean _initializeHandler;

	/**
	 * Must be called before _handler is used; until then it is null.
	 */
	protected void _initHandler() {
		_handler = new InnerHandler(this);
		_initializeHandler = true;
	}

	protected void _destory() {
		if (this._handler != null) {
			// Drops all pending messages and callbacks so none reach _handMessage after detach.
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}
	}

	public  Drawable getDrawableResource(int resId) {
		return getResources().getDrawable(resId);
	}
}
