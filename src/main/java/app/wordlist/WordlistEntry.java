package app.wordlist;

import org.json.JSONObject;

/**
 * An entry of the wordlist (an organizer): its title, icon (asset name) and link
 */
public class WordlistEntry {
	private final JSONObject data;

	public WordlistEntry(JSONObject data) {
		this.data = data;
	}

	public String getTitle() {
		return data.optString("title");
	}

	public String getImageName() {
		return data.optString("image");
	}

	public String getUrl() {
		return data.optString("url");
	}
}
