package app.event.model;

import org.json.JSONObject;

import app.event.data.EventRepository;

/**
 * A part of another event (a talk of a session): a catalogue event with a wordlistId, the organizer's entry, and
 * related, the id of the event it belongs with
 */
public class SubEvent extends Event {

	public SubEvent(JSONObject data) {
		super(data);
	}

	public String getWordlistId() {
		return text("wordlistId");
	}

	/**
	 * The related event of the catalogue, or null
	 */
	public Event getRelatedEvent() {
		String related = text("related");
		return related != null ? EventRepository.getLocalEvent(related) : null;
	}
}
