/*
 * Keeps the visitor's favorites in step with the server. addListener registers a listener and
 * calls sync, which queues runSync on a single background thread unless a sync is already running
 * or no URL is configured. runSync fetches a JSON array and store replaces the favorites, events
 * and companies tables with it in one transaction. It then compares the favorites list from before
 * and after, and posts the matching listener callbacks to the main thread. The syncing flag,
 * guarded by this object's monitor, is the only state shared between the caller's thread and the
 * background thread.
 */
package account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Logger;
import app.event.data.EventRepository;
import app.event.model.Event;
import app.util.DataStore;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import favorites.FavoriteItem;

/**
 * Syncs the visitor's favorites with the server (the config's favoritesSyncUrl, asked with this installation's id)
 * and keeps the last list, with the events and companies it names, in the app's database. A sync starts when a
 * listener registers.
 */
public final class SyncManager {
	private static final SyncManager INSTANCE = new SyncManager();

	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by sync and cleared in runSync's finally block, so a failed sync does not block later
	 * ones; while it is true, further sync calls do nothing.
	 */
	private boolean syncing;

	private SyncManager() {
	}

	public static SyncManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The favorites of the last sync, in the server's order
	 */
	public List getFavorites() {
		List<FavoriteItem> favorites = new ArrayList<>();
		// Sorting by rowid returns the rows in the order store inserted them, which follows the
		// order of the server's array.
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_FAVORITES,
				new String[]{"id", "type"}, null, null, null, null, "rowid")) {
			while (c.moveToNext()) {
				favorites.add(new FavoriteItem(c.getString(0), c.getString(1)));
			}
		}
		return favorites;
	}

	/**
	 * Registers the listener and starts a sync
	 */
	public void addListener(ConnectionListener listener) {
		// A listener is registered only once, but every call still asks for a sync.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		sync();
	}

	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	private synchronized void sync() {
		Object url = EyeGuideCFApp.getInstance().getConfig().get("favoritesSyncUrl");
		// A listener that registers while a sync runs still receives that sync's callbacks if it
		// is in the list before they run, because each posted loop reads the list on the main
		// thread.
		if (syncing || !(url instanceof String) || TextUtils.isEmpty((String) url)) {
			return;
		}
		syncing = true;
		String requestUrl = Uri.parse((String) url).buildUpon()
				.appendQueryParameter("device", DataStore.getInstance().getInstallationId()).build().toString();
		executor.execute(() -> runSync(requestUrl));
	}

	private void runSync(String requestUrl) {
		try {
			JSONArray items = new JSONArray(fetch(requestUrl));
			// This must be read before store replaces the tables, or the comparison below would
			// always see the new list.
			final List<FavoriteItem> before = getFavorites();
			boolean recordsChanged = store(items);
			if (recordsChanged) {
				// the main window announces the changed favorites when it next resumes
				EyeGuideCFApp.getInstance().setFlag("checkFavChanges", true);
			}
			final List<FavoriteItem> after = getFavorites();
			final List<Event> records = EventRepository.getEvents();
			// onRecordsLoaded is always posted first; the handler keeps the order of posts, so it
			// runs before any update or change callback.
			mainHandler.post(() -> {
				for (ConnectionListener listener : listeners) {
					listener.onRecordsLoaded(records);
				}
			});
			// A different list (order counts) is reported as onFavoritesUpdated; only with the
			// same list do changed event flags alone give onFavoritesChanged.
			if (!after.equals(before)) {
				mainHandler.post(() -> {
					for (ConnectionListener listener : listeners) {
						listener.onFavoritesUpdated(after);
					}
				});
			} else if (recordsChanged) {
				mainHandler.post(() -> {
					for (ConnectionListener listener : listeners) {
						listener.onFavoritesChanged();
					}
				});
			}
		} catch (IOException | JSONException e) {
			Logger.w("favorites sync failed", e);
		} finally {
			synchronized (this) {
				syncing = false;
			}
		}
	}

	private static String fetch(String requestUrl) throws IOException {
		StringBuffer answer = new StringBuffer();
		int code = HttpUploader.send(requestUrl, null, null, answer);
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + requestUrl);
		}
		return answer.toString();
	}

	/**
	 * Puts the server's favorites in place of the stored ones: items {id, type "event" or "company", changed,
	 * newDetails, newSlides}; tells whether an event's flags differ from the stored ones
	 */
	private static boolean store(JSONArray items) throws JSONException {
		SQLiteDatabase db = DataStore.getInstance().getDatabase();
		Map<String, String> oldFlags = new HashMap<>();
		try (Cursor c = db.query(DataStore.TABLE_EVENTS, new String[]{"id", "changed", "new_details", "new_slides"},
				null, null, null, null, null)) {
			while (c.moveToNext()) {
				// Packs the three flags into one string, e.g. changed 1, new_details 0, new_slides
				// 1 gives "101".
				oldFlags.put(c.getString(0), c.getInt(1) + "" + c.getInt(2) + c.getInt(3));
			}
		}
		boolean changed = false;
		db.beginTransaction();
		try {
			db.delete(DataStore.TABLE_FAVORITES, null, null);
			db.delete(DataStore.TABLE_EVENTS, null, null);
			db.delete(DataStore.TABLE_COMPANIES, null, null);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String id = item.getString("id");
				String type = item.getString("type");
				ContentValues favorite = new ContentValues();
				favorite.put("id", id);
				favorite.put("type", type);
				db.insertWithOnConflict(DataStore.TABLE_FAVORITES, null, favorite, SQLiteDatabase.CONFLICT_REPLACE);
				ContentValues record = new ContentValues();
				record.put("id", id);
				if ("company".equals(type)) {
					db.insertWithOnConflict(DataStore.TABLE_COMPANIES, null, record, SQLiteDatabase.CONFLICT_REPLACE);
				} else if ("event".equals(type)) {
					int flagChanged = item.optBoolean("changed") ? 1 : 0;
					int newDetails = item.optBoolean("newDetails") ? 1 : 0;
					int newSlides = item.optBoolean("newSlides") ? 1 : 0;
					record.put("changed", flagChanged);
					record.put("new_details", newDetails);
					record.put("new_slides", newSlides);
					db.insertWithOnConflict(DataStore.TABLE_EVENTS, null, record, SQLiteDatabase.CONFLICT_REPLACE);
					String old = oldFlags.get(id);
					// Only events that were stored before can count as changed: stored "000"
					// against a server "changed": true gives "100", so the result is true, while a
					// newly added event never sets it.
					changed |= old != null && !old.equals(flagChanged + "" + newDetails + newSlides);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return changed;
	}
}
