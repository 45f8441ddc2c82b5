package entity;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import model.PersonRecord;

/**
 * A participant of the matchmaking as the signed-in profile sees it: the person's card, interests by category and
 * the state of the contact between them
 */
public class Person extends PersonRecord {
	private final JSONObject data;
	private boolean hidden;

	/**
	 * The interests by category, or null where the person shows none
	 */
	public Map<String, InterestProfile> interests;
	public boolean isContact;
	/**
	 * Whether the person allows saving the contact; null where the person has not said
	 */
	public Boolean contactSharingAllowed;

	private Person(JSONObject data) {
		this.data = data;
		JSONObject categories = data.optJSONObject("interests");
		interests = categories != null ? InterestProfile.fromJsonMap(categories) : null;
		isContact = data.optBoolean("isContact");
		contactSharingAllowed = data.has("contactSharingAllowed") ? data.optBoolean("contactSharingAllowed") : null;
		hidden = data.optBoolean("hidden");
	}

	/**
	 * The person of the matchmaking server's JSON object
	 */
	public static Person fromJson(JSONObject json) {
		return new Person(json);
	}

	private String text(String key) {
		return data.isNull(key) ? null : data.optString(key);
	}

	public String getId() {
		return text("id");
	}

	public String getName() {
		return text("name");
	}

	public String getPosition() {
		return text("position");
	}

	public String getCompany() {
		return text("company");
	}

	public String getDescription() {
		return text("description");
	}

	public String getQuote() {
		return text("quote");
	}

	/**
	 * The language the person speaks, as an ISO code
	 */
	public String getLanguage() {
		return text("language");
	}

	public String getPhotoUrl() {
		return text("photoUrl");
	}

	public String getEmail() {
		return text("email");
	}

	public String getPhone() {
		return text("phone");
	}

	public String getAddress() {
		return text("address");
	}

	public String getUrl() {
		return text("url");
	}

	public String getLinkedin() {
		return text("linkedin");
	}

	public String getTwitter() {
		return text("twitter");
	}

	public String getInstagram() {
		return text("instagram");
	}

	public String getFacebook() {
		return text("facebook");
	}

	public String getChat() {
		return text("chat");
	}

	/**
	 * The app's page the person is linked to (as an exhibitor's), or null
	 */
	public String getLinkUri() {
		return text("linkUri");
	}

	public boolean isLinked() {
		return !TextUtils.isEmpty(getLinkUri());
	}

	/**
	 * Whether the profile's contact request waits for the person's answer
	 */
	public boolean isRequestPending() {
		return data.optBoolean("requestPending");
	}

	/**
	 * The state of the person's wave: 4 answered, 8 cancelled, else none
	 */
	public int getContactStatus() {
		return data.optInt("contactStatus");
	}

	/**
	 * 1 where the visitor waved to the person, else 0 (the wave is kept on the device)
	 */
	public int getWaveState() {
		return EyeGuideCFApp.getInstance().getFlagValue("wave_" + getId(), false) ? 1 : 0;
	}

	/**
	 * Whether the visitor can wave to the person: not to contacts nor hidden persons
	 */
	public boolean canWave() {
		return !isContact && !hidden;
	}

	public boolean canAddToContacts() {
		return !TextUtils.isEmpty(getEmail()) || !TextUtils.isEmpty(getPhone());
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * The meetings with the person (event objects with a status), or null
	 */
	public JSONArray getMeetings() {
		return data.optJSONArray("meetings");
	}

	public JSONObject toJson() {
		return data;
	}
}
