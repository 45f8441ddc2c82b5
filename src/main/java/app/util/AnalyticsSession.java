package app.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Sends what DataStore recorded (page views, taps, scans) to the analytics server, the configuration's analyticsUrl
 */
public final class AnalyticsSession {

	private AnalyticsSession() {
	}

	/**
	 * Registers the device for push messages with the push server (the configuration's pushRegisterUrl), in the
	 * background
	 */
	public static void registerPush() {
		final Object url = EyeGuideCFApp.getInstance().getConfig().get("pushRegisterUrl");
		if (!(url instanceof String)) {
			return;
		}
		final String form = "device=" + DataStore.getInstance().getInstallationId();
		new Thread(() -> {
			try {
				HttpUploader.upload((String) url, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", new StringBuffer());
			} catch (IOException e) {
				Logger.w("push registration failed", e);
			}
		}).start();
	}

	/**
	 * Posts the records not sent yet as a JSON array, in the background, and forgets those the server took
	 */
	public static void sendPending() {
		final Object url = EyeGuideCFApp.getInstance().getConfig().get("analyticsUrl");
		if (!(url instanceof String)) {
			return;
		}
		new Thread(() -> {
			SQLiteDatabase db = DataStore.getInstance().getDatabase();
			JSONArray records = new JSONArray();
			long last = -1;
			try (Cursor cursor = db.query(DataStore.TABLE_RECORDS, new String[]{"_id", "kind", "ref", "value", "count", "time"},
					null, null, null, null, "_id")) {
				while (cursor.moveToNext()) {
					last = cursor.getLong(0);
					records.put(new JSONObject().put("kind", cursor.getString(1)).put("ref", cursor.getString(2))
							.put("value", cursor.getString(3)).put("count", cursor.getInt(4)).put("time", cursor.getLong(5)));
				}
				if (last < 0) {
					return;
				}
				HttpUploader.upload((String) url, records.toString().getBytes(StandardCharsets.UTF_8), "application/json", new StringBuffer());
				db.delete(DataStore.TABLE_RECORDS, "_id <= ?", new String[]{String.valueOf(last)});
			} catch (IOException | JSONException e) {
				Logger.w("analytics not sent", e);
			}
		}).start();
	}
}
