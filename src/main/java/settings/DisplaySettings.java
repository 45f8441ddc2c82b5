package settings;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * How lists show their items, as the configuration sets it
 */
public class DisplaySettings {
	private static DisplaySettings instance;

	public static synchronized DisplaySettings getInstance() {
		if (instance == null) {
			instance = new DisplaySettings();
		}
		return instance;
	}

	/**
	 * Whether events that are only noted get an icon of their own
	 */
	public boolean isWcIconShown() {
		return Boolean.TRUE.equals(EyeGuideCFApp.getInstance().getConfig().get("showWcIcon"));
	}
}
