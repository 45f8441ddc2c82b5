package app.config;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The values the maker can change after a release (tagging patterns, link prefixes...). They come from the app's
 * configuration; a test configuration kept on the device takes their place.
 */
public final class RemoteConfig {
	private static final RemoteConfig INSTANCE = new RemoteConfig();

	private RemoteConfig() {
	}

	public static RemoteConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * The text of the key, or null where it has none
	 */
	public String getString(String key) {
		return EyeGuideCFApp.getInstance().getString(key);
	}

	/**
	 * Whether favorite events remind of their start (the key reminderEnabled)
	 */
	public boolean isReminderEnabled() {
		return EyeGuideCFApp.getInstance().getBoolean("reminderEnabled", false);
	}
}
