package com.prilelix;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Owns the one AppContext of the process, built with the application context.
 */
public class PrileLixApplication extends Application {
	private AppContext																		_appCtx;

	/**
	 * Creates the AppContext on the first call and returns the same one on every later call, then
	 * applies the saved language and the app's density to the activity.
	 */
	public AppContext initApp(Activity activity) {
		if (_appCtx == null) {
			_appCtx = new AppContext(getApplicationContext());
		}
		_appCtx.applyLanguage(activity);
		applyDensity(activity);
		return _appCtx;
	}

	/**
	 * A locale update resets the activity's display metrics: this gives them the app's density again.
	 */
	public void applyDensity(Activity activity) {
		DisplayMetrics app = getResources().getDisplayMetrics();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		metrics.density = app.density;
		metrics.scaledDensity = app.scaledDensity;
		metrics.densityDpi = app.densityDpi;
	}

	@Override
	public void onTerminate() {
		if (_appCtx != null) {
			_appCtx.destroy();
		}
		super.onTerminate();
	}
}
