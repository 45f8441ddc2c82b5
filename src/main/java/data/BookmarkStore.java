/*
 * Keeps bookmarks as one JSON array string in a private preferences file. Each call reloads the
 * whole array, and addBookmark rewrites it whole. Synchronized methods on the one instance keep
 * these read-modify-write cycles from interleaving.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.Logger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import model.BookmarkItem;

/**
 * The user's bookmarks, kept in the app's preferences as a JSON list of title and url
 */
public class BookmarkStore {

	private static final String PREFS = "bookmarks";
	private static final String KEY_ITEMS = "items";

	private static BookmarkStore instance;

	public static synchronized BookmarkStore getInstance() {
		if (instance == null) {
			instance = new BookmarkStore();
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return EyeGuideCFApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private JSONArray load() {
		try {
			// An unset key reads as "[]", so the first run starts with an empty list.
			return new JSONArray(prefs().getString(KEY_ITEMS, "[]"));
		} catch (JSONException e) {
			// Stored text that cannot be parsed gives an empty list, which the next addBookmark
			// then overwrites.
			Logger.w("bookmarks unreadable", e);
			return new JSONArray();
		}
	}

	/**
	 * Adds the item, or gives the bookmark of its url the item's title
	 */
	public synchronized void addBookmark(BookmarkItem item) throws JSONException {
		JSONArray items = load();
		JSONObject entry = new JSONObject();
		entry.put("title", item.getTitle());
		entry.put("url", item.getUrl());
		// Adding url "a" to [b, a] finds index 1, so that entry's title is replaced and the order
		// is kept.
		int index = indexOf(items, item.getUrl());
		if (index >= 0) {
			items.put(index, entry);
		} else {
			items.put(entry);
		}
		prefs().edit().putString(KEY_ITEMS, items.toString()).apply();
	}

	public synchronized boolean isBookmarked(String url) {
		// Null is rejected here because indexOf calls url.equals.
		return url != null && indexOf(load(), url) >= 0;
	}

	private static int indexOf(JSONArray items, String url) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject entry = items.optJSONObject(i);
			// optString gives "" where an entry has no url, so such an entry matches only an empty
			// url.
			if (entry != null && url.equals(entry.optString("url"))) {
				return i;
			}
		}
		return -1;
	}
}
