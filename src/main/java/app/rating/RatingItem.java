package app.rating;

import org.json.JSONObject;

import app.common.ListItem;

/**
 * A question of an event's rating (the catalogue's ratings): stars, or a choice of its options
 */
public class RatingItem implements ListItem {
	private final JSONObject data;

	public RatingItem(JSONObject data) {
		this.data = data;
	}

	@Override
	public String getId() {
		return data.optString("id");
	}

	public String getTitle() {
		return data.optString("title");
	}

	public String getLabel() {
		return data.optString("label");
	}

	/**
	 * Whether several options can be chosen
	 */
	public boolean isMultipleChoice() {
		return data.optBoolean("multiple");
	}
}
