package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    private int _textResID = 0;
    private final Context mContext;

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.text, android.R.attr.id});
        _textResID = a.getResourceId(0, 0);
    }

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public void updateTextView() {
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
