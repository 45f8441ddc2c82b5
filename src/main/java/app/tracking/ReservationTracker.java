/*
 * Sends an event's ratings to the reservation server. submitReservation joins the rating values
 * into one comma-separated form field, adds the installation id and an optional comment, and posts
 * the form on a new thread.
 */
package app.tracking;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import app.util.DataStore;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Sends the ratings of events to the reservation server (the configuration's reservationUrl)
 */
public final class ReservationTracker {
	private static final ReservationTracker INSTANCE = new ReservationTracker();

	private ReservationTracker() {
	}

	public static ReservationTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Posts the ratings (one a rating item, 0 for none) and the comment to {reservationUrl}/{eventId}/ratings, in
	 * the background
	 */
	public void submitReservation(String eventId, long[] ratings, String comment) {
		String url = EyeGuideCFApp.getInstance().getString("reservationUrl");
		// Without a configured reservationUrl nothing is sent and the call returns silently.
		if (url == null) {
			return;
		}
		StringBuilder values = new StringBuilder();
		// Example: ratings {5, 0, 12} become "5,0,12"; an empty array sends an empty ratings
		// field.
		for (long rating : ratings) {
			values.append(values.length() > 0 ? "," : "").append(rating);
		}
		Uri.Builder form = new Uri.Builder().appendQueryParameter("device", DataStore.getInstance().getInstallationId())
				.appendQueryParameter("ratings", values.toString());
		// A null or empty comment leaves the comment field out entirely.
		if (!TextUtils.isEmpty(comment)) {
			form.appendQueryParameter("comment", comment);
		}
		// The body is built on the calling thread; the new thread only sends it.
		byte[] body = form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);
		// No result reaches the caller: a failed upload is only logged with the event id.
		new Thread(() -> {
			try {
				HttpUploader.upload(url + "/" + Uri.encode(eventId) + "/ratings", body, "application/x-www-form-urlencoded", new StringBuffer());
			} catch (IOException e) {
				Logger.w("ratings of " + eventId + " not sent", e);
			}
		}).start();
	}
}
