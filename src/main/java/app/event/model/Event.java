package app.event.model;

import model.PersonRecord;

/**
 * An event of the catalogue
 */
public class Event extends PersonRecord {
	private final String id;
	private final boolean changed;
	private final boolean newDetails;
	private final boolean newSlides;

	/**
	 * An event with what changed since the visitor last saw it: its time or place, its details, its slides
	 */
	public Event(String id, boolean changed, boolean newDetails, boolean newSlides) {
		this.id = id;
		this.changed = changed;
		this.newDetails = newDetails;
		this.newSlides = newSlides;
	}

	public String getId() {
		return id;
	}

	public boolean hasChanged() {
		return changed;
	}

	public boolean hasNewDetails() {
		return newDetails;
	}

	public boolean hasNewSlides() {
		return newSlides;
	}
}
