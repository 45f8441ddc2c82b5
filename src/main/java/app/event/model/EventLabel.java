package app.event.model;

import android.text.TextUtils;

/**
 * What an event is called by its category: a category of the catalogue reads "singular|plural"
 */
public final class EventLabel {
	private final String label;

	private EventLabel(String label) {
		this.label = label;
	}

	/**
	 * The label of the category, or the singular given where the event has no category
	 */
	public static EventLabel create(String category, String singular, String plural) {
		return new EventLabel(TextUtils.isEmpty(category) ? singular : category.split("\\|")[0]);
	}

	public String getLabel() {
		return label;
	}
}
