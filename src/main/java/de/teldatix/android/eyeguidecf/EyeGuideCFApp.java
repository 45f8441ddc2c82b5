package de.teldatix.android.eyeguidecf;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import app.core.Logger;
import util.ConfigMap;

/**
 * The application: reads the shipped configuration and keeps what all screens share
 */
public class EyeGuideCFApp extends Application {
	/**
	 * The asset that holds the app's configuration
	 */
	static final String CONFIG_ASSET = "config.plist";

	private static EyeGuideCFApp instance;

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

	private ConfigMap config = new ConfigMap();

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
}
