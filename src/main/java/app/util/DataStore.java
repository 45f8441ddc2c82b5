package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.UUID;

import app.event.model.Event;
import app.rating.RatingItem;
import company.CompanyInfo;
import entity.Person;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The app's own database: what the visitor did (records of opened notifications, banners, tags, scans and
 * viewed pages), the checked interests, and the local copies of the favorites, their events and companies
 * and of the feed items read
 */
public final class DataStore {
	public static final String TABLE_FAVORITES = "favorites";
	public static final String TABLE_EVENTS = "events";
	public static final String TABLE_COMPANIES = "companies";
	public static final String TABLE_FEED_READ = "feed_read";
	/** the matchmaking persons last shown: id and their JSON */
	static final String TABLE_PERSONS = "persons";

	private static final String DATABASE = "datastore.db";
	private static final int VERSION = 1;
	static final String TABLE_RECORDS = "records";
	private static final String TABLE_CHECKED = "checked";

	private static DataStore instance;

	private final Helper helper;

	private DataStore(Context context) {
		helper = new Helper(context);
	}

	public static synchronized DataStore getInstance() {
		if (instance == null) {
			instance = new DataStore(EyeGuideCFApp.getInstance());
		}
		return instance;
	}

	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * An id of this installation, made at the first call and kept from then on
	 */
	public synchronized String getInstallationId() {
		SharedPreferences prefs = EyeGuideCFApp.getInstance().getSharedPreferences("datastore", Context.MODE_PRIVATE);
		String id = prefs.getString("installationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("installationId", id).apply();
		}
		return id;
	}

	/**
	 * A beacon's notification was opened
	 */
	public void recordBeacon(String actionId, String uri) {
		record("beacon", actionId, uri, 0);
	}

	/**
	 * A geofence action's notification was opened
	 */
	public void recordGeofence(String actionId, String uri) {
		record("geofence", actionId, uri, 0);
	}

	/**
	 * A push notification was opened
	 */
	public void recordPush(String actionId, String uri) {
		record("push", actionId, uri, 0);
	}

	/**
	 * A timed notification was opened
	 */
	public void recordTimedNotification(String notificationId, String uri) {
		record("timed_notification", notificationId, uri, 0);
	}

	/**
	 * A banner is about to be shown
	 */
	public void prepareBanner(String bannerId, String destination) {
		record("banner_view", bannerId, destination, 0);
	}

	public void recordBannerClick(String destination, String bannerId) {
		record("banner_click", bannerId, destination, 0);
	}

	/**
	 * A tagging link was scanned
	 */
	public void recordTagging(String tag, String uri) {
		record("tagging", tag, uri, 0);
	}

	/**
	 * A company's tag was scanned
	 */
	public void recordTag(CompanyInfo company) {
		record("tag_company", company.getId(), null, 0);
	}

	/**
	 * A lecture's tag was scanned
	 */
	public void recordTag(Event lecture) {
		record("tag_lecture", lecture.getId(), null, 0);
	}

	/**
	 * A code was scanned that showed count messages of the target
	 */
	public void recordQrScan(String source, String target, int count) {
		record("qr_scan", source, target, count);
	}

	/**
	 * An event's page was opened
	 */
	public void recordView(Event event) {
		record("event_view", event.getId(), null, 0);
	}

	/**
	 * An event's page was opened from its reminder
	 */
	public void markReminderOpened(Event event) {
		record("reminder_opened", event.getId(), null, 0);
	}

	/**
	 * An event was handed to the calendar
	 */
	public void recordCalendarAdd(Event event) {
		record("calendar_add", event.getId(), null, 0);
	}

	/**
	 * A submitted rating of an event's rating item
	 */
	public void saveRating(RatingItem item, Event event, long rating) {
		record("rating", event.getId(), item.getId(), (int) rating);
	}

	public void saveComment(Event event, String comment) {
		record("rating_comment", event.getId(), comment, 0);
	}

	public void trackPageView(String pageUrl, String title) {
		record("page_view", pageUrl, title, 0);
	}

	public void trackUrlView(String url, String title) {
		record("url_view", url, title, 0);
	}

	/**
	 * Keeps the checked ids in place of the ones kept before
	 */
	public void saveChecked(Collection<String> ids) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_CHECKED, null, null);
			for (String id : ids) {
				ContentValues values = new ContentValues();
				values.put("id", id);
				db.insertWithOnConflict(TABLE_CHECKED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Whether the records go to an analytics server (the configuration's analyticsUrl)
	 */
	public boolean isAnalyticsConfigured() {
		return EyeGuideCFApp.getInstance().getConfig().get("analyticsUrl") instanceof String;
	}

	/**
	 * Keeps a copy of the matchmaking person as last shown
	 */
	public void put(Person person) {
		ContentValues values = new ContentValues();
		values.put("id", person.getId());
		values.put("data", person.toJson().toString());
		getDatabase().insertWithOnConflict(TABLE_PERSONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Drops what was recorded and not sent
	 */
	public void clearRecords() {
		getDatabase().delete(TABLE_RECORDS, null, null);
	}

	private void record(String kind, String ref, String value, int count) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("ref", ref);
		values.put("value", value);
		values.put("count", count);
		values.put("time", System.currentTimeMillis());
		getDatabase().insert(TABLE_RECORDS, null, values);
	}

	private static final class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DATABASE, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
					+ " ref TEXT, value TEXT, count INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE " + TABLE_CHECKED + " (id TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (id TEXT PRIMARY KEY, type TEXT NOT NULL)");
			db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (id TEXT PRIMARY KEY, changed INTEGER NOT NULL DEFAULT 0,"
					+ " new_details INTEGER NOT NULL DEFAULT 0, new_slides INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE " + TABLE_COMPANIES + " (id TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE " + TABLE_FEED_READ + " (id TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE " + TABLE_PERSONS + " (id TEXT PRIMARY KEY, data TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
