/*
 * Rescales a view tree in place by converting each pixel length to density-independent units,
 * multiplying it by a scale factor and a per-axis correction, and writing it back. scaleToFit
 * adjusts the view's padding, background bounds, layout size, margins and, for text views, font
 * size. It then recurses into every child of a ViewGroup with the same arguments, so one call on a
 * root covers its whole subtree.
 */
package b00li.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Scale {
	public static void scaleToFit(float scale, float density, float widthCorrect, float heightCorrect, View parent,
			boolean scaleWidth, boolean scaleHeight, boolean scaleText) {
		// Lengths of 1 px or less are left alone, which also keeps 0 and the negative MATCH_PARENT
		// and WRAP_CONTENT constants unchanged.
		int IGNORE_LENGTH = 1;

		int left = parent.getPaddingLeft();
		if (left > IGNORE_LENGTH && scaleWidth) {
			// Example: padding 30 px, density 3, scale 2 and correction 1 give 30 / 3 * 2 * 1 = 20
			// px; density is a float, so the division is not truncated.
			left = Math.round(left / density * scale * widthCorrect);

		}
		int right = parent.getPaddingRight();
		if (right > IGNORE_LENGTH && scaleWidth) {
			right = Math.round(right / density * scale * widthCorrect);

		}
		int top = parent.getPaddingTop();
		if (top > IGNORE_LENGTH && scaleHeight) {
			top = Math.round(top / density * scale * heightCorrect);

		}
		int bottom = parent.getPaddingBottom();
		if (bottom > IGNORE_LENGTH && scaleHeight) {
			bottom = Math.round(bottom / density * scale * heightCorrect);

		}
		parent.setPadding(left, top, right, bottom);

		Drawable dr = parent.getBackground();
		if (dr != null) {
			// Background bounds are scaled without the IGNORE_LENGTH check and without regard to
			// the scaleWidth and scaleHeight flags.
			Rect r = dr.getBounds();
			r.left = Math.round(r.left / density * scale * widthCorrect);
			r.right = Math.round(r.right / density * scale * widthCorrect);
			r.top = Math.round(r.top / density * scale * heightCorrect);
			r.bottom = Math.round(r.bottom / density * scale * heightCorrect);
			dr.setBounds(r);

		}

		ViewGroup.LayoutParams lp = parent.getLayoutParams();
		if (lp != null) {
			if (lp.width > IGNORE_LENGTH && scaleWidth) {
				lp.width = Math.round(lp.width / density * scale * widthCorrect);

			}
			if (lp.height > IGNORE_LENGTH && scaleHeight) {
				lp.height = Math.round(lp.height / density * scale * heightCorrect);

			}
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
				if (mp.topMargin > IGNORE_LENGTH && scaleHeight) {
					mp.topMargin = Math.round(mp.topMargin / density * scale * heightCorrect);

				}
				if (mp.bottomMargin > IGNORE_LENGTH && scaleHeight) {
					mp.bottomMargin = Math.round(mp.bottomMargin / density * scale * heightCorrect);

				}
				if (mp.leftMargin > IGNORE_LENGTH && scaleWidth) {
					mp.leftMargin = Math.round(mp.leftMargin / density * scale * widthCorrect);

				}
				if (mp.rightMargin > IGNORE_LENGTH && scaleWidth) {
					mp.rightMargin = Math.round(mp.rightMargin / density * scale * widthCorrect);

				}
			}

			// Text is resized only when layout params exist, and always with widthCorrect; the
			// size is set in raw pixels because getTextSize already returns pixels.
			if (scaleText && parent instanceof TextView) {
				TextView textView = (TextView) parent;
				float textSize = textView.getTextSize();
				textSize = textSize / density * scale * widthCorrect;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			}
		}
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int count = group.getChildCount();
			for (int i = 0; i < count; ++i) {
				View child = group.getChildAt(i);
				scaleToFit(scale, density, widthCorrect, heightCorrect, child, scaleWidth, scaleHeight, scaleText);
			}

		}
	}
}
