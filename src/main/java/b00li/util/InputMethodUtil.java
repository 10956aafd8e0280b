/*
 * Opens the soft keyboard for EditText fields in a layout. installFocusIME walks the layout's
 * children, opens the keyboard for a field that already has focus, and adds a listener that opens
 * it whenever a field gains focus. openIme posts the show request to the view, and closeIme hides
 * the keyboard for the view's window.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodUtil {
    public static void installFocusIME(ViewGroup layout, boolean includeChildLayout) {
        if (layout.getContext() == null)
            return;

        int count = layout.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = layout.getChildAt(i);

            // A nested group is searched only when includeChildLayout is true; otherwise it is
            // skipped, since a group is not an EditText.
            if (child instanceof ViewGroup && includeChildLayout)
                InputMethodUtil.installFocusIME((ViewGroup) child, includeChildLayout);
            else if (child instanceof EditText) {
                if (child.isFocused())
                    InputMethodUtil.openIme(child);

                View.OnFocusChangeListener listener = child.getOnFocusChangeListener();

                // A field that already has a focus listener keeps it and gets no keyboard-opening
                // listener.
                if (listener == null) {
                    child.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && v instanceof EditText)
                                InputMethodUtil.openIme(v);
                        }
                    });
                }
            }
        }
    }

    public static void openIme(final View v) {
        // The request runs 10 ms later on the view's thread. It shows the keyboard for v, and one
        // already shown stays.
        v.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager =
                    (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        }, 10);
    }

    public static void closeIme(final View v) {
        InputMethodManager inputManager =
            (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Flags 0 hides the keyboard however it was shown.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
