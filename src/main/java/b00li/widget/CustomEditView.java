/*
 * An EditText that keeps the string resource given as android:hint and reloads its hint from it
 * when updateTextView is called.
 */
package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditView extends EditText {

	private int _hintResID = 0;
	private final Context mContext;

	public CustomEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		TypedArray a = mContext.obtainStyledAttributes(attrs,
			new int[]{android.R.attr.hint, android.R.attr.id});
		// Index 0 is android:hint; 0 means a literal or no hint, in which case updateTextView does
		// nothing.
		_hintResID = a.getResourceId(0, 0);
		a.recycle();
	}

	public CustomEditView(Context context) {
		this(context, null);
	}

	public CustomEditView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public void updateTextView() {
		if (_hintResID == 0)
			return;
		try {
			// A failed lookup is printed and the hint stays.
			String hint = mContext.getResources().getString(_hintResID);
			if (hint != null)
				setHint(hint);
			else
				setHint("");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
