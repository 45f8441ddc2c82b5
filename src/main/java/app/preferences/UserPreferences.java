/*
 * Reads and writes the user's page preferences in the app's SharedPreferences and tells registered
 * listeners when a positioning mode or the alert setting is set. A positioning mode is stored per
 * page type under "positioning" plus the class's simple name, so MapPage and Map2d each get their
 * own key. isSupported checks that same simple name against the configuration's positioningPages
 * array. Writes use apply, so the new value can be read at once while the disk write happens
 * later.
 */
package app.preferences;

import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.alerts.AlertMode;
import app.core.AppSettings;
import app.positioning.PositioningMode;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The user's preferences for the pages: how each page type positions the visitor, whether completed events are
 * listed, and when favorite events are announced
 */
public final class UserPreferences {
	private static UserPreferences instance;

	/**
	 * Copy-on-write, so setters can notify while listeners register; addListener has no duplicate
	 * check, so a listener added twice is called twice.
	 */
	private final List<PreferenceListener> listeners = new CopyOnWriteArrayList<>();

	private UserPreferences() {
	}

	public static synchronized UserPreferences getInstance() {
		if (instance == null) {
			instance = new UserPreferences();
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return EyeGuideCFApp.getInstance().getPrefs();
	}

	public void addListener(PreferenceListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PreferenceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Whether the page type offers a positioning choice: the configuration's positioningPages names it
	 */
	public boolean isSupported(Class type) {
		Object[] pages = EyeGuideCFApp.getInstance().getConfig().getArray("positioningPages");
		if (pages != null) {
			for (Object page : pages) {
				// Only the simple name is compared. Example: MapPage is supported when
				// positioningPages holds the string "MapPage".
				if (type.getSimpleName().equals(page)) {
					return true;
				}
			}
		}
		return false;
	}

	public PositioningMode getPositioningMode(Class type) {
		String mode = prefs().getString("positioning" + type.getSimpleName(), null);
		// With no stored value the page uses AppSettings.automaticPositioningMode; a stored string
		// that names no constant makes valueOf throw.
		return mode != null ? PositioningMode.valueOf(mode) : AppSettings.automaticPositioningMode;
	}

	public void setPositioningMode(Class type, PositioningMode mode) {
		prefs().edit().putString("positioning" + type.getSimpleName(), mode.name()).apply();
		for (PreferenceListener listener : listeners) {
			// Listeners get the simple name, the class and the mode's ordinal; for example, MANUAL
			// arrives as 2.
			listener.onPreferenceChanged(type.getSimpleName(), type, mode.ordinal());
		}
	}

	public boolean isShowingCompletedEvents() {
		return prefs().getBoolean("showCompletedEvents", false);
	}

	public void setShowCompletedEvents(boolean show) {
		// Unlike the other setters, this one notifies no listener.
		prefs().edit().putBoolean("showCompletedEvents", show).apply();
	}

	public AlertMode getAlertMode() {
		return AlertMode.valueOf(prefs().getString("alertMode", AlertMode.AT_START.name()));
	}

	/**
	 * How many minutes, hours or days before the event the alert comes
	 */
	public int getAlertInterval() {
		return prefs().getInt("alertInterval", 1);
	}

	public void setAlert(AlertMode mode, int interval) {
		// Mode and interval are written in one edit, so a listener reading them sees both new
		// values.
		prefs().edit().putString("alertMode", mode.name()).putInt("alertInterval", interval).apply();
		for (PreferenceListener listener : listeners) {
			listener.onAlertSettingsChanged();
		}
	}
}
