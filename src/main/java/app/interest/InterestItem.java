package app.interest;

import org.json.JSONObject;

/**
 * An interest an event is related to: its name and a detail (as the hall)
 */
public class InterestItem {
	private final JSONObject data;

	public InterestItem(JSONObject data) {
		this.data = data;
	}

	public String getId() {
		return data.optString("id");
	}

	public String getName() {
		return data.optString("name");
	}

	public String getDetail() {
		return data.optString("detail");
	}
}
