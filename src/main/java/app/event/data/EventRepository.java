package app.event.data;

import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.core.Logger;
import app.event.model.Event;
import app.event.model.SubEvent;
import app.util.DataStore;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import company.CompanyInfo;
import entity.Person;

/**
 * The events and companies kept in the app's database (the visitor's favorites as the last sync brought them);
 * the events of the catalogue (the asset catalog.json, downloaded or shipped) and of the event server (the
 * configuration's eventsUrl)
 */
public final class EventRepository {

	private EventRepository() {
	}

	/**
	 * The visitor's events, sorted by id
	 */
	public static List<Event> getEvents() {
		List<Event> events = new ArrayList<>();
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_EVENTS,
				new String[]{"id", "changed", "new_details", "new_slides"}, null, null, null, null, "id")) {
			while (c.moveToNext()) {
				events.add(toEvent(c));
			}
		}
		return events;
	}

	/**
	 * The lecture of the id, or null where there is none
	 */
	public static Event findLecture(String id) {
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_EVENTS,
				new String[]{"id", "changed", "new_details", "new_slides"}, "id = ?", new String[]{id}, null, null, null)) {
			return c.moveToFirst() ? toEvent(c) : null;
		}
	}

	/**
	 * The company of the id, or null where there is none
	 */
	public static CompanyInfo findCompany(String id) {
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_COMPANIES,
				new String[]{"id"}, "id = ?", new String[]{id}, null, null, null)) {
			return c.moveToFirst() ? new CompanyInfo(c.getString(0)) : null;
		}
	}

	private static Event toEvent(Cursor c) {
		return new Event(c.getString(0), c.getInt(1) != 0, c.getInt(2) != 0, c.getInt(3) != 0);
	}

	// ---- the catalogue: {"events": [...], "wordlist": [...], "interests": [...], "ratings": [...], "ratingOptions": [...]}

	private static String catalogText;
	private static JSONObject catalog = new JSONObject();

	/**
	 * The entries of the catalogue's section whose field key is the value, or a list that holds it
	 */
	public static List<JSONObject> getCatalogEntries(String section, String key, String value) {
		List<JSONObject> entries = new ArrayList<>();
		JSONArray all = getCatalog().optJSONArray(section);
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject entry = all.optJSONObject(i);
			JSONArray values = entry.optJSONArray(key);
			boolean listed = false;
			for (int j = 0; values != null && j < values.length(); j++) {
				listed |= value.equals(values.optString(j));
			}
			if (listed || value.equals(entry.optString(key, null))) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * The catalogue, read again where its file changed (a download)
	 */
	private static synchronized JSONObject getCatalog() {
		String text = AssetLoader.INSTANCE.getAssetText("catalog.json");
		if (text != null && !text.equals(catalogText)) {
			try {
				catalog = new JSONObject(text);
				catalogText = text;
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return catalog;
	}

	private static Event toEvent(JSONObject data) {
		return data.has("wordlistId") || data.has("related") ? new SubEvent(data) : new Event(data);
	}

	/**
	 * The meetings with the matchmaking person that wait for an answer (status "pending")
	 */
	public static List<Event> getPendingMeetings(Person person) {
		List<Event> meetings = new ArrayList<>();
		JSONArray all = person.getMeetings();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject meeting = all.optJSONObject(i);
			if (meeting != null && "pending".equals(meeting.optString("status"))) {
				meetings.add(toEvent(meeting));
			}
		}
		return meetings;
	}

	/**
	 * The catalogue's event of the id or slug, or null
	 */
	public static Event getLocalEvent(String key) {
		List<JSONObject> events = getCatalogEntries("events", "id", key);
		if (events.isEmpty()) {
			events = getCatalogEntries("events", "slug", key);
		}
		return events.isEmpty() ? null : toEvent(events.get(0));
	}

	/**
	 * The events the catalogue's event links to (its links)
	 */
	public static List<Event> getLinkedEvents(String id) {
		return getLocalEvents(getCatalogEntries("events", "id", id), "links");
	}

	/**
	 * The other events of the event's organizers (the wordlist entries that list it)
	 */
	public static List<Event> getOrganizers(String id) {
		List<Event> events = getLocalEvents(getCatalogEntries("wordlist", "events", id), "events");
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).getId().equals(id)) {
				events.remove(i);
			}
		}
		return events;
	}

	private static List<Event> getLocalEvents(List<JSONObject> entries, String key) {
		Set<String> ids = new LinkedHashSet<>();
		for (JSONObject entry : entries) {
			JSONArray list = entry.optJSONArray(key);
			for (int i = 0; list != null && i < list.length(); i++) {
				ids.add(list.optString(i));
			}
		}
		List<Event> events = new ArrayList<>();
		for (String eventId : ids) {
			Event event = getLocalEvent(eventId);
			if (event != null) {
				events.add(event);
			}
		}
		return events;
	}

	/**
	 * The catalogue's event that the event belongs to, or null
	 */
	public static Event getParentEvent(String id) {
		Event event = getLocalEvent(id);
		return event != null && event.hasParent() ? getLocalEvent(event.getParentEventId()) : null;
	}

	/**
	 * The event server's event of the id; the catalogue's where the server has none or cannot be reached within
	 * ten seconds
	 */
	public static Event getRemoteEvent(String id) {
		String url = EyeGuideCFApp.getInstance().getString("eventsUrl");
		FutureTask<Event> request = new FutureTask<>(() -> {
			StringBuffer answer = new StringBuffer();
			int status = HttpUploader.send(url + "/" + Uri.encode(id), null, null, answer);
			return status == HttpURLConnection.HTTP_OK ? toEvent(new JSONObject(answer.toString())) : null;
		});
		new Thread(request).start();
		try {
			Event event = request.get(10, TimeUnit.SECONDS);
			if (event != null) {
				return event;
			}
		} catch (Exception e) {
			Logger.w("event " + id + " not loaded", e);
		}
		return getLocalEvent(id);
	}
}
