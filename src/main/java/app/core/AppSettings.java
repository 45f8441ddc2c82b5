package app.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TimeZone;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The user's settings and the event's settings from the configuration
 */
public final class AppSettings {

	private AppSettings() {
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());
	}

	/**
	 * The time zone of the event: the configuration's timeZone, or the device's
	 */
	public static TimeZone getTimeZone() {
		Object id = EyeGuideCFApp.getInstance().getConfig().get("timeZone");
		return id instanceof String ? TimeZone.getTimeZone((String) id) : TimeZone.getDefault();
	}

	/**
	 * 0 for the day theme, otherwise night
	 */
	public static int getNightMode() {
		return prefs().getInt("nightMode", 0);
	}

	/**
	 * Where a page's background image sits vertically: the configuration's backgroundAlignment from 0 (top) to
	 * 1 (bottom), centred where it has none
	 */
	public static float getBackgroundAlignment() {
		Object value = EyeGuideCFApp.getInstance().getConfig().get("backgroundAlignment");
		return value instanceof Number ? ((Number) value).floatValue() : 0.5f;
	}
}
