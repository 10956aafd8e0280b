/*
 * Static helpers for views: a thread-safe counter for view ids, two horizontal slide animations, a
 * tree walk that reloads resource-backed text on the custom widgets, and formatting of a
 * millisecond count as zero-padded hours, minutes and seconds.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import b00li.widget.CustomButton;
import b00li.widget.CustomEditView;
import b00li.widget.CustomTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(2000);

	/**
	 * Returns the current counter value and advances it with compare-and-set, retrying if another
	 * thread changed it first; ids start at 2000 and wrap to 1 after 0x00FFFFFF.
	 */
	public static int generateViewId() {
		while (true) {
			final int result = sNextGeneratedId.get();
			// Keep ids within 24 bits.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static Animation fadeInFromLeftAnimation(Context context) {
		// Slides the view in from one parent width to the left (-1.0) over 1500 ms, speeding up as
		// it goes; fill-after keeps the view at the end position.
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
			-1.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f);
		animation.setDuration(1500);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(true);
		animation.setFillBefore(false);
		animation.setFillEnabled(true);
		return animation;
	}

	public static Animation fadeOutToLeftAnimation() {
		// The reverse slide, from the view's place to one parent width left in 500 ms, after which
		// the view stays off-screen.
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			-1.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
			0.0f);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(true);
		animation.setFillBefore(false);
		animation.setFillEnabled(true);
		return animation;
	}

	/* 파라미터를 자기 자식들중 해당 TextView 가 있으면, TextView의 text 를 업데이트 한다
	 * textID 를 갖고 있는 경우
	 */
	public static void updateTextViewRecursion(View parent) {
		if (parent == null)
			return;
		try {
			if (parent instanceof ViewGroup) {
				ViewGroup parentGroup = (ViewGroup) parent;
				for (int i = 0; i < parentGroup.getChildCount(); i++) {
					View view = parentGroup.getChildAt(i);
					// Custom widgets are updated directly, and only other ViewGroups are descended
					// into. An exception is printed and ends the rest of the walk.
					if (view instanceof CustomTextView) {
						((CustomTextView) view).updateTextView();
					} else if (view instanceof CustomEditView) {
						((CustomEditView) view).updateTextView();
					} else if (view instanceof CustomButton) {
						((CustomButton) view).updateTextView();
					} else if (view instanceof ViewGroup)
						updateTextViewRecursion(view);
				}
			} else {
				if (parent instanceof CustomTextView) {
					((CustomTextView) parent).updateTextView();
				} else if (parent instanceof CustomEditView) {
					((CustomEditView) parent).updateTextView();
				} else if (parent instanceof CustomButton) {
					((CustomButton) parent).updateTextView();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static public String ToHHMMSS(int time_milliseconds) {
		// Example: 3723456 ms is 3723 s, which gives 1 h, 2 min and 3 s, so "01:02:03"; hours do
		// not wrap at 24, and leftover milliseconds are dropped.
		int secondsTotal = time_milliseconds / 1000;

		int hours = secondsTotal / 3600;
		int minutes = (secondsTotal / 60) % 60;
		int seconds = secondsTotal % 60;
		return toTextN(hours, 2) + ":" + toTextN(minutes, 2) + ":" + toTextN(seconds, 2);
	}

	public static String toTextN(int value, int n) {
		String ret = Integer.toString(value);

		// Pads on the left with zeros up to n characters; a longer string is returned unchanged,
		// so toTextN(123, 2) is "123".
		while (ret.length() < n)
			ret = "0" + ret;
		return ret;
	}
}
