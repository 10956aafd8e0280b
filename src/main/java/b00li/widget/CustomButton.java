/*
 * A Button that remembers the string resource given as android:text and can reload its label from
 * it on demand.
 */
package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
    private int _textResID = 0;
    private final Context mContext;

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.text, android.R.attr.id});
        // Index 0 is android:text; the id is 0 when the text was a literal or absent.
        _textResID = a.getResourceId(0, 0);
        a.recycle();
    }

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public void updateTextView() {
        // With no resource id the current label is kept; a failed lookup is printed and the label
        // also stays.
        if (_textResID == 0)
            return;
        try {
            String text = mContext.getResources().getString(_textResID);
            if (text != null)
                setText(text);
            else
                setText("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
