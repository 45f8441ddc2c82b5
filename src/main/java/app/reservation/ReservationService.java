package app.reservation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import app.util.DataStore;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The reservation server's services (the config's reservationRegisterUrl)
 */
public final class ReservationService {
	private static boolean registered;
	private static boolean registering;

	private ReservationService() {
	}

	/**
	 * Registers this installation with the reservation server, once per run of the app, in the background
	 */
	public static synchronized void register(Context context) {
		Object url = EyeGuideCFApp.getInstance().getConfig().get("reservationRegisterUrl");
		if (registered || registering || !(url instanceof String) || TextUtils.isEmpty((String) url)) {
			return;
		}
		registering = true;
		final String form = new Uri.Builder()
				.appendQueryParameter("device", DataStore.getInstance().getInstallationId())
				.appendQueryParameter("app", context.getPackageName()).build().getEncodedQuery();
		new Thread(() -> {
			boolean done = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL((String) url).openConnection();
				try {
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.getBytes(StandardCharsets.UTF_8));
					}
					int code = connection.getResponseCode();
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " from " + url);
					}
					done = true;
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				Logger.w("reservation registration failed", e);
			} finally {
				synchronized (ReservationService.class) {
					registered = done;
					registering = false;
				}
			}
		}).start();
	}
}
