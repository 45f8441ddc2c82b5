package app.reservation;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Logger;
import app.event.detail.RatingCallback;
import app.network.ResponseCallback;
import app.util.DataStore;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The reservation server's services: registering the device (the config's reservationRegisterUrl); the places of
 * events and their ratings (the config's reservationUrl, followed by /{eventId}/reservation or /{eventId}/rating)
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

	// ---- reservations of events

	/**
	 * An event's status: GREEN places are free, YELLOW few are left, RED reservations are closed and the event
	 * can be rated
	 */
	public enum ReservationStatus {
		GREEN, YELLOW, RED
	}

	private static final Map<String, ReservationInfo> infos = new ConcurrentHashMap<>();

	/**
	 * What the server last said about the event, or null
	 */
	public static ReservationInfo getReservationInfo(String eventId) {
		return infos.get(eventId);
	}

	/**
	 * Asks for the event's status and, with includeReservation, whether this device holds a place there
	 */
	public static AsyncTask fetchReservationStatus(Context context, boolean showProgress, ResponseCallback callback, String eventId, boolean includeReservation) {
		Uri.Builder url = eventUrl(eventId, "reservation");
		if (includeReservation) {
			url.appendQueryParameter("device", DataStore.getInstance().getInstallationId());
		}
		return new Request(context, showProgress, callback, eventId, url.toString(), null).execute();
	}

	/**
	 * Checks that this device still holds its place
	 */
	public static void checkRegistration(Context context, boolean showProgress, ResponseCallback callback, String eventId) {
		fetchReservationStatus(context, showProgress, callback, eventId, true);
	}

	/**
	 * Reserves a place for the person
	 */
	public static void reserveRegistration(Context context, boolean showProgress, ResponseCallback callback, String eventId,
										   String firstName, String lastName, String email, String phone) {
		Uri.Builder form = new Uri.Builder().appendQueryParameter("device", DataStore.getInstance().getInstallationId())
				.appendQueryParameter("first", firstName).appendQueryParameter("last", lastName)
				.appendQueryParameter("email", email != null ? email : "").appendQueryParameter("phone", phone != null ? phone : "");
		new Request(context, showProgress, callback, eventId, eventUrl(eventId, "reservation").toString(), form.build().getEncodedQuery()).execute();
	}

	/**
	 * Tells the server that the visitor starts rating the callback's event; reserve: asked for from the reserve
	 * button
	 */
	public static AsyncTask startRatingSubmit(Context context, RatingCallback callback, boolean showProgress, boolean reserve) {
		Uri.Builder form = new Uri.Builder().appendQueryParameter("device", DataStore.getInstance().getInstallationId())
				.appendQueryParameter("reserve", String.valueOf(reserve));
		String eventId = callback.getEventId();
		return new Request(context, showProgress, callback, null, eventUrl(eventId, "rating").toString(), form.build().getEncodedQuery()).execute();
	}

	private static Uri.Builder eventUrl(String eventId, String service) {
		String url = EyeGuideCFApp.getInstance().getString("reservationUrl");
		return Uri.parse(url + "/" + Uri.encode(eventId) + "/" + service).buildUpon();
	}

	/**
	 * One request; an answer about an event's reservation ({"status": "green", "reserved": true}) is kept as its
	 * info before the callback gets it
	 */
	private static final class Request extends AsyncTask<Void, Void, Object> {
		private final ResponseCallback callback;
		private final String eventId;
		private final String url;
		private final String form;
		private final ProgressDialog progress;
		private int status;

		Request(Context context, boolean showProgress, ResponseCallback callback, String eventId, String url, String form) {
			this.callback = callback;
			this.eventId = eventId;
			this.url = url;
			this.form = form;
			this.progress = showProgress && context != null ? new ProgressDialog(context) : null;
		}

		@Override
		protected void onPreExecute() {
			if (progress != null) {
				progress.show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				StringBuffer answer = new StringBuffer();
				status = HttpUploader.send(url, form != null ? form.getBytes(StandardCharsets.UTF_8) : null,
						"application/x-www-form-urlencoded", answer);
				if (status == HttpURLConnection.HTTP_OK && eventId != null) {
					JSONObject info = new JSONObject(answer.toString());
					infos.put(eventId, new ReservationInfo(ReservationStatus.valueOf(info.getString("status").toUpperCase(Locale.ROOT)),
							info.optBoolean("reserved")));
				}
				return answer.toString();
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progress != null) {
				progress.dismiss();
			}
			if (result instanceof Exception) {
				callback.onFailure((Exception) result);
			} else if (status >= 200 && status < 300) {
				callback.onSuccess((String) result);
			} else {
				callback.onError(status, (String) result);
			}
		}

		@Override
		protected void onCancelled() {
			if (progress != null) {
				progress.dismiss();
			}
		}
	}
}
