package app.interest;

import org.json.JSONObject;

import java.util.ArrayList;

import app.common.InterestDisplayType;
import app.event.data.EventRepository;

/**
 * The interests an event is related to, from the catalogue
 */
public class InterestLoader {
	private final String eventId;
	private final boolean sorted;

	/**
	 * sorted: by name, else in the catalogue's order
	 */
	public InterestLoader(String eventId, boolean sorted) {
		this.eventId = eventId;
		this.sorted = sorted;
	}

	public ArrayList load(InterestDisplayType type) {
		ArrayList<InterestItem> items = new ArrayList<>();
		for (JSONObject entry : EventRepository.getCatalogEntries("interests", "events", eventId)) {
			items.add(new InterestItem(entry));
		}
		if (sorted) {
			items.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		}
		return items;
	}
}
