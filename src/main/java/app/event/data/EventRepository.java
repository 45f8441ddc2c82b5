package app.event.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.event.model.Event;
import app.util.DataStore;
import company.CompanyInfo;

/**
 * The events and companies kept in the app's database (the visitor's favorites as the last sync brought them)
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
}
