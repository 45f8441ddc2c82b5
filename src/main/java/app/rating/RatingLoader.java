/*
 * Wraps each entry that EventRepository returns for the ratings catalogue, matched on its events
 * field against this event id, in a RatingItem, in the order the repository gives them.
 */
package app.rating;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.common.InterestDisplayType;
import app.event.data.EventRepository;

/**
 * The rating items of an event, from the catalogue
 */
public class RatingLoader {
	private final String eventId;

	public RatingLoader(String eventId) {
		this.eventId = eventId;
	}

	public List load(InterestDisplayType type) {
		List<RatingItem> items = new ArrayList<>();
		for (JSONObject entry : EventRepository.getCatalogEntries("ratings", "events", eventId)) {
			items.add(new RatingItem(entry));
		}
		return items;
	}
}
