package app.rating.option;

import org.json.JSONObject;

/**
 * An option of a choice rating item; its id is a number below 64, as the chosen ids are kept as the bits of one long
 */
public class RatingOption {
	private final JSONObject data;

	public RatingOption(JSONObject data) {
		this.data = data;
	}

	public String getId() {
		return data.optString("id");
	}

	public String getLabel() {
		return data.optString("label");
	}
}
