package app.preferences;

/**
 * Hears the changes of the user's preferences
 */
public interface PreferenceListener {
	/**
	 * The positioning mode (its ordinal) of a page type changed
	 */
	void onPreferenceChanged(String type, Class typeClass, Integer preference);

	void onPreferencesReset();

	void onAlertSettingsChanged();
}
