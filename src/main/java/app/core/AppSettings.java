package app.core;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.model.Event;
import app.positioning.PositioningMode;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The user's settings and the event's settings from the configuration. A setting is the user's choice kept in the
 * preferences where there is one, else the value kept on the device or configured (EyeGuideCFApp.getBoolean),
 * else its default.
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

	private static EyeGuideCFApp app() {
		return EyeGuideCFApp.getInstance();
	}

	/**
	 * The user's choice of the key, else the value kept on the device or configured, else defaultValue
	 */
	private static boolean setting(String key, boolean defaultValue) {
		Object choice = prefs().getAll().get(key);
		return choice instanceof Boolean ? (Boolean) choice : app().getBoolean(key, defaultValue);
	}

	/**
	 * A configured colour ("#RRGGBB", "#AARRGGBB" or an integer), or 0 where none is configured
	 */
	private static int color(String key) {
		Object value = app().getConfig().get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Color.parseColor((String) value);
			} catch (IllegalArgumentException e) {
				Logger.warn("not a colour: " + key + "=" + value);
			}
		}
		return 0;
	}

	// ---- the app's mode and layout

	/**
	 * Whether the app runs as a kiosk (a device of the venue): fullscreen, back to the start after a timeout
	 */
	public static boolean isKiosk() {
		return setting("kiosk", false);
	}

	public static boolean isTabBarEnabled() {
		return setting("tabBarEnabled", true);
	}

	/**
	 * Whether the pages show only what the app has on the device: no sharing, no feeds
	 */
	public static boolean isOfflineMode() {
		return setting("offlineMode", false);
	}

	/**
	 * Whether a web page's cookies are dropped when it is left
	 */
	public static boolean shouldClearCookies() {
		return setting("clearCookies", false);
	}

	/**
	 * Whether the page may turn with a phone: the configuration's rotatingPages lists the class names (as
	 * "ReaderFragment") of the pages that may
	 */
	public static boolean allowsRotation(Fragment fragment) {
		Object[] pages = app().getConfig().getArray("rotatingPages");
		return pages != null && Arrays.asList(pages).contains(fragment.getClass().getSimpleName());
	}

	/**
	 * The colour of the toolbar's up arrow, 0 for the theme's
	 */
	public static int getNavColor() {
		return color("navColor");
	}

	/**
	 * The colour of the toolbar's menu icons, 0 for the theme's
	 */
	public static int getMenuIconColor() {
		return color("menuIconColor");
	}

	public static boolean isReservationEnabled() {
		return setting("reservationEnabled", false);
	}

	/**
	 * The pages of the events reserved (the configuration's reservationPages: event id to url), or null
	 */
	public static Map getWebViewUrls() {
		return (Map) app().getConfig().get("reservationPages");
	}

	/**
	 * The event's live link (the configuration's liveUrl, where $(ID) stands for the event's id), or null
	 */
	public static String getCalendarUrl(Event event) {
		String url = app().getString("liveUrl");
		return url != null ? url.replace("$(ID)", event.getId()) : null;
	}

	// ---- intro and sign-in

	/**
	 * Whether the first start is over: the intro has been shown and no sign-in in the intro is under way
	 */
	public static boolean isSetupComplete() {
		return isIntroCompleted() && !prefs().getBoolean("introInProgress", false);
	}

	public static boolean isIntroCompleted() {
		return prefs().getBoolean("introShown", false);
	}

	public static void markIntroShown() {
		prefs().edit().putBoolean("introShown", true).apply();
	}

	/**
	 * Whether the intro, once it has run its action (consent given or refused), stays open rather than closing
	 */
	public static boolean isFinishAfterAction() {
		return setting("finishAfterAction", false);
	}

	/**
	 * Whether the password is the one configured (key password); false where none is configured
	 */
	public static boolean isValidPassword(String password) {
		Object configured = app().getConfig().get("password");
		return configured instanceof String && !((String) configured).isEmpty() && configured.equals(password);
	}

	/**
	 * Ends the intro's sign-in: forgets that it is under way
	 */
	public static void clearLoginState() {
		prefs().edit().remove("introInProgress").apply();
	}

	/**
	 * Whether the user is signed in to an account, whose choices then travel with it
	 */
	public static boolean isLoggedIn() {
		return setting("loggedIn", false);
	}

	public static boolean isMatchmakingLoggedIn() {
		return setting("matchmakingLoggedIn", false);
	}

	/**
	 * Whether the user signed in as a lecturer
	 */
	public static boolean isLecturer() {
		return setting("lecturer", false);
	}

	// ---- the choices of the intro's check boxes

	/**
	 * The ids of the boxes the user checked, or null where none were ever checked
	 */
	public static Set<String> getCheckedIds() {
		Set<String> ids = prefs().getStringSet("checkedIds", null);
		return ids != null ? new HashSet<>(ids) : null;
	}

	/**
	 * Keeps the checked ids; a change is pending until hasPendingChanges hands it on
	 */
	public static void setCheckedIds(Set<String> ids) {
		boolean changed = !ids.equals(getCheckedIds());
		SharedPreferences.Editor editor = prefs().edit().putStringSet("checkedIds", new HashSet<>(ids));
		if (changed) {
			editor.putBoolean("checkedIdsPending", true);
		}
		editor.apply();
	}

	/**
	 * Whether the checked ids changed since the last call; the caller takes the changes on (saves them)
	 */
	public static synchronized boolean hasPendingChanges() {
		boolean pending = prefs().getBoolean("checkedIdsPending", false);
		if (pending) {
			prefs().edit().remove("checkedIdsPending").apply();
		}
		return pending;
	}

	/**
	 * Whether the user agreed to the tracking of page views (the intro's consent)
	 */
	public static boolean isTrackingEnabled() {
		return setting("googleAnalyticsEnabled", false);
	}

	// ---- the store review

	/**
	 * The seconds of use after which the app asks for a store review; 0 for never
	 */
	public static long getLaunchThreshold() {
		return app().getLong("launchThreshold", 0);
	}

	public static boolean isReviewed() {
		return prefs().getBoolean("reviewed", false);
	}

	public static void setReviewed(boolean reviewed) {
		prefs().edit().putBoolean("reviewed", reviewed).apply();
	}

	/**
	 * Whether the review is put off (a flag kept on the device): the app does not ask for it meanwhile
	 */
	public static boolean isReviewPending() {
		return setting("reviewPending", false);
	}

	/**
	 * The seconds the main window has been in front, over all runs
	 */
	public static long getUsageSeconds() {
		return prefs().getLong("usageSeconds", 0);
	}

	public static void setUsageSeconds(long seconds) {
		prefs().edit().putLong("usageSeconds", seconds).apply();
	}

	// ---- the settings screen

	/**
	 * The mode of the pages that position the visitor by the device's position
	 */
	public static PositioningMode automaticPositioningMode = PositioningMode.AUTOMATIC;

	private static final List<SettingsObserver> observers = new CopyOnWriteArrayList<>();

	public static void addObserver(SettingsObserver observer) {
		observers.add(observer);
	}

	public static void removeObserver(SettingsObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Whether the event sends push messages (the configuration's pushSupported)
	 */
	public static boolean isPushSupported() {
		return app().getBoolean("pushSupported", false);
	}

	public static boolean isPushEnabled() {
		return prefs().getBoolean("pushEnabled", false);
	}

	public static void setPushEnabled(boolean enabled) {
		prefs().edit().putBoolean("pushEnabled", enabled).apply();
		for (SettingsObserver observer : observers) {
			observer.refreshSwitch();
		}
	}

	public static boolean isShorterOutsourcingOption() {
		return prefs().getBoolean("shorterOutsourcingOption", false);
	}

	public static void setShorterOutsourcingOption(boolean enabled) {
		prefs().edit().putBoolean("shorterOutsourcingOption", enabled).apply();
	}

	public static boolean isClientContextEnabled() {
		return prefs().getBoolean("clientContextEnabled", false);
	}

	public static void setClientContextEnabled(boolean enabled) {
		prefs().edit().putBoolean("clientContextEnabled", enabled).apply();
	}

	public static boolean isHomeScreenShortcutEnabled() {
		return prefs().getBoolean("homeScreenShortcutEnabled", false);
	}

	public static void setHomeScreenShortcutEnabled(boolean enabled) {
		prefs().edit().putBoolean("homeScreenShortcutEnabled", enabled).apply();
	}

	// ---- matchmaking

	/**
	 * Whether a visitor can wave to a matchmaking person (the configuration's waveEnabled)
	 */
	public static boolean isWaveEnabled() {
		return setting("waveEnabled", false);
	}

	/**
	 * Whether a visitor can hide matchmaking persons from the lists (the configuration's hideEnabled)
	 */
	public static boolean isHideEnabled() {
		return setting("hideEnabled", false);
	}

	/**
	 * Whether a visitor can save a contact's card (the configuration's contactExportEnabled)
	 */
	public static boolean isContactExportEnabled() {
		return setting("contactExportEnabled", false);
	}

	/**
	 * The language of the app's texts: the device's
	 */
	public static String getLanguage() {
		return de.teldatix.android.eyeguidecf.AssetLoader.INSTANCE.getLanguage();
	}

	/**
	 * The interest categories a matchmaking person shows, in their order (the configuration's mmCategories)
	 */
	public static String[] getInterestCategories() {
		Object[] categories = app().getConfig().getArray("mmCategories");
		return categories instanceof String[] ? (String[]) categories : new String[0];
	}

	/**
	 * The categories the matchmaking matches interests in (the configuration's mmMatchingCategories); null for all
	 */
	public static String[] getMatchingCategories() {
		Object[] categories = app().getConfig().getArray("mmMatchingCategories");
		return categories instanceof String[] ? (String[]) categories : null;
	}
}
