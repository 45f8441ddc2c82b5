package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.core.AppSettings;
import app.core.Logger;
import app.event.model.Event;
import app.web.BaseWebFragment2;
import app.web.SplashScreen;
import de.teldatix.android.eyeguidecf.R;
import entity.Person;

/**
 * Hands files and banner pages to the right viewer
 */
public final class CalendarUtils {

	private CalendarUtils() {
	}

	/**
	 * Whether the device is locked to the app (kiosk mode), so that no other app may be started
	 */
	public static boolean isLocked() {
		return AppSettings.isKiosk();
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * The calendar's form for a new entry of the event: title, place and times
	 */
	public static Intent buildCalendarIntent(Event event) {
		return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, event.getTitle())
				.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
	}

	/**
	 * Opens the calendar's form for the event; a toast where there is no calendar
	 */
	public static void addToCalendar(Activity activity, Event event) {
		try {
			activity.startActivity(buildCalendarIntent(event));
			DataStore.getInstance().recordCalendarAdd(event);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_app_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a downloaded file in the app that views its type
	 */
	public static void openFile(BaseWebFragment2 fragment, File file) {
		Context context = fragment.requireContext();
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		fragment.startIntentSafely(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	/**
	 * Shows a banner page (a splash or a kiosk ad) over the window; a missing page shows nothing
	 */
	public static void showBannerAsset(String assetName, String url, Activity activity) {
		if (!TextUtils.isEmpty(url)) {
			SplashScreen.show(activity, url);
		}
	}

	/**
	 * Shows the splash page that waited for the window
	 */
	public static void openPendingUri(Activity activity, String url, String source) {
		showBannerAsset(source, url, activity);
	}

	// ---- the device's calendar and contacts

	/**
	 * A calendar of the device
	 */
	public static final class CalendarInfo {
		private final String id;

		CalendarInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * The visitor's calendar: the primary visible calendar of the device, else the first visible one; null where
	 * there is none or the app may not read them
	 */
	public static CalendarInfo getCalendar(Context context) {
		try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = 1", null,
				CalendarContract.Calendars.IS_PRIMARY + " DESC, " + CalendarContract.Calendars._ID)) {
			return c != null && c.moveToFirst() ? new CalendarInfo(c.getString(0)) : null;
		} catch (SecurityException | IllegalArgumentException e) {
			Logger.w("no calendar", e);
			return null;
		}
	}

	/**
	 * Adding the matchmaking person's card (name, company, position, e-mail, phone, address) to the contacts
	 */
	public static Intent createVCardIntent(Person person) {
		return new Intent(ContactsContract.Intents.Insert.ACTION)
				.setType(ContactsContract.RawContacts.CONTENT_TYPE)
				.putExtra(ContactsContract.Intents.Insert.NAME, person.getName())
				.putExtra(ContactsContract.Intents.Insert.COMPANY, person.getCompany())
				.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getPosition())
				.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail())
				.putExtra(ContactsContract.Intents.Insert.PHONE, person.getPhone())
				.putExtra(ContactsContract.Intents.Insert.POSTAL, person.getAddress());
	}
}
