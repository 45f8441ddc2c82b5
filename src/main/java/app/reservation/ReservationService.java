package app.reservation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import app.util.DataStore;
import app.util.HttpUploader;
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
				HttpUploader.upload((String) url, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", new StringBuffer());
				done = true;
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
