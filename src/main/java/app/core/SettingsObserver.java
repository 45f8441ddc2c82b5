package app.core;

/**
 * Hears that a setting changed elsewhere than in its own switch
 */
public interface SettingsObserver {
	void refreshSwitch();
}
