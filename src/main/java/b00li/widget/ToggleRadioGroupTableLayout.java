package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A TableLayout whose RadioButtons, spread over its TableRows, stay mutually exclusive (a
 * RadioGroup cannot span rows). A click checks the clicked radio, unchecks the others and then
 * tells the radio-click listener, with the RadioButton as the view.
 */
public class ToggleRadioGroupTableLayout extends TableLayout {
    private View.OnClickListener _onRadioClick;

    private final View.OnClickListener _radioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _check((RadioButton) v);
            if (_onRadioClick != null)
                _onRadioClick.onClick(v);
        }
    };

    public ToggleRadioGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleRadioGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Every addView ends here: the radios in the added row take the group's click listener. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        List<RadioButton> radios = new ArrayList<>();
        _collect(child, radios);
        for (RadioButton radio : radios)
            radio.setOnClickListener(_radioClick);
    }

    public void setOnRadioClickListener(View.OnClickListener listener) {
        _onRadioClick = listener;
    }

    /** Checks the radio whose tag is String.valueOf(tag) and unchecks the others. */
    public void checkRadioButtonByTag(int tag) {
        String value = String.valueOf(tag);
        for (RadioButton radio : _radios()) {
            radio.setChecked(value.equals(radio.getTag()));
        }
    }

    private void _check(RadioButton checked) {
        for (RadioButton radio : _radios()) {
            radio.setChecked(radio == checked);
        }
    }

    private List<RadioButton> _radios() {
        List<RadioButton> radios = new ArrayList<>();
        _collect(this, radios);
        return radios;
    }

    private static void _collect(View view, List<RadioButton> radios) {
        if (view instanceof RadioButton) {
            radios.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                _collect(group.getChildAt(i), radios);
        }
    }
}
