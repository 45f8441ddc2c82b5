package de.teldatix.android.eyeguidecf.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import manager.PushNotifier;

/**
 * The notifications the configuration schedules for given times: "timedNotifications" is an array of
 * dictionaries with id, date, title, text and optionally url and sender. One alarm stands for the next of them;
 * when it goes off, {@link AlarmReceiver} shows what has become due and sets the alarm for the next one
 */
public final class TimedNotificationManager {

	/**
	 * Hears how an alarm could be set: 1 when exact alarms are not permitted and the alarm was set inexact,
	 * 0 when it was set exact
	 */
	public interface PermissionListener {
		void onPermissionResult(int result);
	}

	private static final String PREFS = "timedNotifications";
	/**
	 * The time the alarm is set for, missing while none is set
	 */
	private static final String KEY_SCHEDULED = "scheduledAt";
	/**
	 * The ids of the notifications already shown
	 */
	private static final String KEY_SHOWN = "shownIds";

	private static PermissionListener permissionListener;

	private TimedNotificationManager() {
	}

	public static void setPermissionListener(PermissionListener listener) {
		permissionListener = listener;
	}

	/**
	 * Whether the alarm is set for a notification still to come
	 */
	public static boolean hasScheduledNotifications() {
		return prefs().getLong(KEY_SCHEDULED, 0) > 0;
	}

	/**
	 * Sets the alarm anew, e.g. once exact alarms are permitted
	 */
	public static void rescheduleAll() {
		cancelAll();
		scheduleNext();
	}

	/**
	 * Removes the alarm
	 */
	public static void cancelAll() {
		alarmManager().cancel(alarmIntent());
		prefs().edit().remove(KEY_SCHEDULED).apply();
	}

	/**
	 * Sets the alarm for the earliest notification that lies in the future and was not shown yet
	 */
	public static void scheduleNext() {
		long now = System.currentTimeMillis();
		Set<String> shown = prefs().getStringSet(KEY_SHOWN, new HashSet<String>());
		long next = 0;
		for (Map entry : loadEntries()) {
			long time = ((Date) entry.get("date")).getTime();
			if (time > now && !shown.contains(entry.get("id")) && (next == 0 || time < next)) {
				next = time;
			}
		}
		if (next == 0) {
			cancelAll();
			return;
		}
		AlarmManager alarmManager = alarmManager();
		AppUtils.scheduleExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, next, alarmIntent());
		prefs().edit().putLong(KEY_SCHEDULED, next).apply();
		boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
		if (permissionListener != null) {
			permissionListener.onPermissionResult(exact ? 0 : 1);
		}
	}

	/**
	 * Shows every notification not shown yet whose time lies between the alarm's time and now
	 */
	static void showDue() {
		long scheduledAt = prefs().getLong(KEY_SCHEDULED, 0);
		if (scheduledAt <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		Set<String> shown = new HashSet<>(prefs().getStringSet(KEY_SHOWN, new HashSet<String>()));
		for (Map entry : loadEntries()) {
			String id = (String) entry.get("id");
			long time = ((Date) entry.get("date")).getTime();
			if (time < scheduledAt || time > now || shown.contains(id)) {
				continue;
			}
			Bundle extras = new Bundle();
			extras.putString("EXTRA_TIMED_NOTIFICATION_ID", id);
			String url = (String) entry.get("url");
			PushNotifier.show((String) entry.get("title"), (String) entry.get("sender"), (String) entry.get("text"),
					url != null ? Uri.parse(url) : null, extras, "timed_notification", 0);
			shown.add(id);
		}
		prefs().edit().putStringSet(KEY_SHOWN, shown).remove(KEY_SCHEDULED).apply();
	}

	/**
	 * The configured notifications that have an id and a date
	 */
	private static List<Map> loadEntries() {
		List<Map> entries = new ArrayList<>();
		Object items = EyeGuideCFApp.getInstance().getConfig().get("timedNotifications");
		if (items instanceof Object[]) {
			for (Object item : (Object[]) items) {
				if (item instanceof Map && ((Map) item).get("id") instanceof String
						&& ((Map) item).get("date") instanceof Date) {
					entries.add((Map) item);
				}
			}
		}
		return entries;
	}

	private static PendingIntent alarmIntent() {
		Context context = EyeGuideCFApp.getInstance();
		return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) EyeGuideCFApp.getInstance().getSystemService(Context.ALARM_SERVICE);
	}

	private static SharedPreferences prefs() {
		return EyeGuideCFApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Receives the alarm: shows the notifications that became due and sets the alarm for the next one
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDue();
			scheduleNext();
		}
	}
}
