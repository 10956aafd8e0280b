package com.prilelix;

import android.content.Context;

import b00li.settings.AppSettings;

/**
 * The app's settings, with the defaults its readers need: English, automatic network mode and
 * software decoding.
 */
public class SGSettings extends AppSettings {
	public SGSettings(Context context) {
		super(context, "sg_settings");
		registerDefaultValue("app.lang", "en");
		registerDefaultValue("play.network", -1);
		registerDefaultValue("play.hardware", false);
	}
}
