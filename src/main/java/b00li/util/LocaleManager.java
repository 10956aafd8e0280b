package b00li.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Switches the app's texts to a language. The choice itself is kept by AppSettings ("app.lang"). */
public class LocaleManager {

	/** A null or empty lang selects English. Updates the context's and the application's resources. */
	public static Context setNewLocale(Context context, String lang) {
		if (lang == null || lang.isEmpty())
			lang = "en";
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		_updateResources(context.getResources(), locale);
		Context app = context.getApplicationContext();
		if (app != null && app.getResources() != context.getResources())
			_updateResources(app.getResources(), locale);
		return context;
	}

	/** The language of the context's current configuration, e.g. "en" or "ja". */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	private static void _updateResources(Resources res, Locale locale) {
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
