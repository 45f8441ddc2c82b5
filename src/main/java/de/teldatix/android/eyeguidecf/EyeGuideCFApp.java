package de.teldatix.android.eyeguidecf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;

import app.config.RemoteConfig;
import app.core.Logger;
import app.util.DeviceInfo;
import util.ConfigMap;

/**
 * The application: reads the shipped configuration and keeps what all screens share.
 * <p>
 * The configuration is one dictionary (config.plist): getConfig, getSettings and getServerConfig all return it.
 * The scalar getters getString, getLong and getBoolean read a value kept on the device first (a flag, or a
 * parameter of a test configuration), then the configuration.
 */
public class EyeGuideCFApp extends Application {
	/**
	 * The asset that holds the app's configuration
	 */
	static final String CONFIG_ASSET = "config.plist";

	/**
	 * The preferences file of the values kept on the device in place of the configuration's: the flags and the
	 * parameters of a test configuration
	 */
	static final String LOCAL_CONFIG = "localConfig";

	private static EyeGuideCFApp instance;

	/**
	 * Whether this run of the app has checked for the startup prompt
	 */
	public static boolean startupPromptChecked;

	/**
	 * Stands between a list's column name and its value
	 */
	public String valueSeparator = ": ";

	/**
	 * Hosts of the app's own uris (egcf://host...), which choose the page that shows them
	 */
	public String pageHost = "page";
	public String mapHost = "map";
	public String lectureHost = "lecture";
	public String detailHost = "detail";
	public String messageHost = "message";
	public String matchmakingHost = "matchmaking";
	public String favoritesHost = "favorites";
	public String favoritesHtmlHost = "htmlfavorites";
	public String eventHost = "event";
	/** egcf://eventdetail?id=.. shows an event of the catalogue; the lecture host shows one of the event server */
	public String serverHost = "eventdetail";
	/** egcf://web?url=.. opens the url in the browser */
	public String webHost = "web";
	/** egcf://package?id=.. starts the installed app, or opens its store page */
	public String packageHost = "package";
	/** egcf://pdf/name.pdf opens a downloaded document */
	public String pdfHost = "pdf";
	/** egcf://controller?controllerType=..&amp;splashId=.. opens a tab's page */
	public String controllerHost = "controller";
	/** egcf://home opens the start page */
	public String homeHost = "home";
	/** egcf://auth?type=..&amp;title=.. opens the matchmaking page signed in */
	public String authHost = "auth";
	/** egcf://file?path=.. shows a downloaded file */
	public String fileHost = "file";
	/** egcf://asset?path=.. shows an asset, downloaded or shipped */
	public String assetHost = "asset";

	/**
	 * How the app's own uris begin
	 */
	public String appUriPrefix = "egcf://";

	/**
	 * The uri that lists events, given their ids and a title as the query parameters ids and title
	 */
	public String baseUri = appUriPrefix + eventHost;
	/** the matchmaking pages: egcf://matchmaking/person?id=.. shows a person, .../list and .../filter the lists */
	public String matchmakingBase = appUriPrefix + matchmakingHost;

	private ConfigMap config = new ConfigMap();

	/**
	 * Set once the start activity has run: the main window then no longer hands its intents to it
	 */
	private boolean startBlocked;

	private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static EyeGuideCFApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		loadConfig();
	}

	/**
	 * Reads the configuration from its asset; an unreadable one leaves the one read before
	 */
	public void loadConfig() {
		try (InputStream in = getAssets().open(CONFIG_ASSET)) {
			config = ConfigMap.fromPlist(in);
		} catch (IOException e) {
			Logger.logException(e);
		}
	}

	public ConfigMap getConfig() {
		return config;
	}

	/**
	 * The app's settings (tabs, start tab, tagging links, kiosk values...): the configuration
	 */
	public ConfigMap getSettings() {
		return config;
	}

	/**
	 * The addresses of the maker's servers: the configuration
	 */
	public ConfigMap getServerConfig() {
		return config;
	}

	public RemoteConfig getRemoteConfig() {
		return RemoteConfig.getInstance();
	}

	/**
	 * The geofences of the configuration, or null where it has none
	 */
	public ConfigMap getGeofenceConfig() {
		return (ConfigMap) config.get("geofences");
	}

	public Bitmap getCachedBitmap(String path) {
		return bitmapCache.get(path);
	}

	public void cacheBitmap(String path, Bitmap bitmap) {
		if (bitmap != null) {
			bitmapCache.put(path, bitmap);
		}
	}

	// ---- values kept on the device, then the configuration's

	/**
	 * The user's preferences and the app's state
	 */
	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * The same as getPrefs
	 */
	public SharedPreferences getPreferences() {
		return getPrefs();
	}

	private SharedPreferences localConfig() {
		return getSharedPreferences(LOCAL_CONFIG, MODE_PRIVATE);
	}

	private Object lookup(String key) {
		Object value = localConfig().getAll().get(key);
		return value != null ? value : config.get(key);
	}

	/**
	 * The text value of the key, or null where it has none
	 */
	public String getString(String key) {
		Object value = lookup(key);
		return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : null;
	}

	public long getLong(String key, long defaultValue) {
		Object value = lookup(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				Logger.warn("not a number: " + key + "=" + value);
			}
		}
		return defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return toBoolean(lookup(key), defaultValue);
	}

	private static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.equalsIgnoreCase("true")) {
				return true;
			}
			if (text.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return defaultValue;
	}

	/**
	 * Keeps a flag on the device; it takes the place of the configuration's value of the same key
	 */
	public void setFlag(String key, boolean value) {
		localConfig().edit().putBoolean(key, value).apply();
	}

	/**
	 * Keeps a flag on the device as setFlag does, written before the call returns
	 */
	public void storeFlag(String key, boolean value) {
		localConfig().edit().putBoolean(key, value).commit();
	}

	/**
	 * The flag kept on the device, or defaultValue where none is kept
	 */
	public boolean getFlagValue(String key, Boolean defaultValue) {
		return toBoolean(localConfig().getAll().get(key), Boolean.TRUE.equals(defaultValue));
	}

	public void clearFlag(String key) {
		localConfig().edit().remove(key).apply();
	}

	/**
	 * Keeps a number on the device in place of the configuration's value of the key
	 */
	public void putLong(String key, long value) {
		localConfig().edit().putLong(key, value).apply();
	}

	public void putString(String key, String value) {
		localConfig().edit().putString(key, value).apply();
	}

	/**
	 * Keeps the query parameters of a test configuration uri (egcf://testconfig?key=value...) in place of the
	 * configuration's values; an empty value forgets the key's test value
	 */
	public void applyTestConfig(Uri uri) {
		SharedPreferences.Editor editor = localConfig().edit();
		for (String key : uri.getQueryParameterNames()) {
			String value = uri.getQueryParameter(key);
			if (value == null || value.isEmpty()) {
				editor.remove(key);
			} else {
				editor.putString(key, value);
			}
		}
		editor.commit();
	}

	// ---- the device

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	/**
	 * Whether the screen is big enough for the tablet layout (a menu drawer)
	 */
	public boolean isTabletLayout() {
		return DeviceInfo.isTablet();
	}

	/**
	 * Whether the device has no network connection now
	 */
	public boolean isOffline() {
		return !AssetLoader.isOnline();
	}

	/**
	 * Whether the device's location is switched on
	 */
	public boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (manager == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return manager.isLocationEnabled();
		}
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isBleSupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * The address of the stand hints the app gets near beacons (the configuration's beaconUrl), or null where
	 * there are none
	 */
	public String getActiveUrl() {
		String url = getString("beaconUrl");
		return url == null || url.isEmpty() ? null : url;
	}

	// ---- the start activity

	public boolean isStartBlocked() {
		return startBlocked;
	}

	public void setStartBlocked(boolean blocked) {
		this.startBlocked = blocked;
	}

	// ---- the settings screen

	public boolean getBooleanPreference(String key, Boolean defaultValue) {
		return getPrefs().getBoolean(key, defaultValue);
	}

	public void putBooleanPreference(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public String getStringPreference(String key, String defaultValue) {
		return getPrefs().getString(key, defaultValue);
	}

	public void putStringPreference(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	public Integer getIntegerResource(int id) {
		return getResources().getInteger(id);
	}

	/**
	 * Whether the event offers a client context (the configuration's clientContext)
	 */
	public boolean isClientContextAvailable() {
		return getBoolean("clientContext", false);
	}

	/**
	 * The address of the client-context page, or null
	 */
	public String getClientContext() {
		return getString("clientContextUrl");
	}

	/**
	 * Forgets what the client-context page kept: its cookies
	 */
	public void resetClientContext() {
		String url = getClientContext();
		String cookies = url != null ? CookieManager.getInstance().getCookie(url) : null;
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				CookieManager.getInstance().setCookie(url, cookie.split("=")[0].trim() + "=; Max-Age=0");
			}
		}
	}

	public boolean isHomeScreenShortcutAvailable() {
		return getBoolean("homeScreenShortcut", false);
	}

	/**
	 * Whether an event page lists the other events of its organizers (the configuration's organizers)
	 */
	public boolean isOrganizersEnabled() {
		return getBoolean("organizers", false);
	}

	/**
	 * Whether events can be rated (the configuration's ratings)
	 */
	public boolean isRatingsEnabled() {
		return getBoolean("ratings", false);
	}

	/**
	 * Whether an event page names the event it belongs to (the configuration's parentEvents)
	 */
	public boolean isParentEnabled() {
		return getBoolean("parentEvents", false);
	}

	/**
	 * Whether the maps lead from one hall's map to the next (the configuration's mapBridging)
	 */
	public boolean isMapBridgingEnabled() {
		return getBoolean("mapBridging", false);
	}
}
