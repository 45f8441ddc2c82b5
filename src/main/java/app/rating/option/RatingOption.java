package app.rating.option;

import org.json.JSONObject;

/**
 * An option of a choice rating item; its id is one digit, as the chosen ids are kept side by side in one number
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
