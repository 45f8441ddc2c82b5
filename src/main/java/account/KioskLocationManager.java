package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import app.util.DataStore;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The stand a kiosk device stands at, kept in the preferences; the server (the config's kioskLocationUrl) is
 * told the stand whenever it changes
 */
public final class KioskLocationManager {
	private static final KioskLocationManager INSTANCE = new KioskLocationManager();

	private KioskLocationManager() {
	}

	public static KioskLocationManager getInstance() {
		return INSTANCE;
	}

	private static SharedPreferences prefs() {
		return EyeGuideCFApp.getInstance().getSharedPreferences("kioskLocation", Context.MODE_PRIVATE);
	}

	public boolean hasLocation() {
		return getCurrentStand() != null;
	}

	public void clear() {
		prefs().edit().remove("stand").remove("reportedStand").apply();
	}

	public void setLocation(String standId) {
		prefs().edit().putString("stand", standId).apply();
	}

	/**
	 * The id of the kiosk's stand, or null where it has none
	 */
	public String getCurrentStand() {
		return prefs().getString("stand", null);
	}

	/**
	 * Whether the server has not been told the current stand yet
	 */
	public boolean needsUpdate() {
		String stand = getCurrentStand();
		return stand != null && !TextUtils.isEmpty(getServerUrl()) && !stand.equals(prefs().getString("reportedStand", null));
	}

	/**
	 * Tells the server the current stand, in the background
	 */
	public void update() {
		final String url = getServerUrl();
		final String stand = getCurrentStand();
		if (TextUtils.isEmpty(url) || stand == null) {
			return;
		}
		final String device = DataStore.getInstance().getInstallationId();
		new Thread(() -> {
			try {
				String form = new Uri.Builder().appendQueryParameter("device", device)
						.appendQueryParameter("stand", stand).build().getEncodedQuery();
				HttpUploader.upload(url, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", new StringBuffer());
				if (stand.equals(getCurrentStand())) {
					prefs().edit().putString("reportedStand", stand).apply();
				}
			} catch (IOException e) {
				Logger.w("cannot report the kiosk location", e);
			}
		}).start();
	}

	private static String getServerUrl() {
		Object url = EyeGuideCFApp.getInstance().getConfig().get("kioskLocationUrl");
		return url instanceof String ? (String) url : null;
	}
}
