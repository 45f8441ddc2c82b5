package entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in visitor's matchmaking profile: its interests by category, the persons it knows (contacts and
 * matches) and the persons whose invitations to connect it has not answered
 */
public class MatchmakingProfile {
	private final String id;
	private final Map<String, Person> persons = new HashMap<>();
	private final Set<String> invitations = new HashSet<>();

	public final Map<String, InterestProfile> interests;

	private MatchmakingProfile(JSONObject json) {
		id = json.optString("id");
		JSONObject categories = json.optJSONObject("interests");
		interests = categories != null ? InterestProfile.fromJsonMap(categories) : new HashMap<>();
		JSONArray list = json.optJSONArray("persons");
		for (int i = 0; list != null && i < list.length(); i++) {
			Person person = Person.fromJson(list.optJSONObject(i));
			persons.put(person.getId(), person);
		}
		JSONArray inviters = json.optJSONArray("invitations");
		for (int i = 0; inviters != null && i < inviters.length(); i++) {
			invitations.add(inviters.optString(i));
		}
	}

	/**
	 * The profile of the matchmaking server's JSON object
	 */
	public static MatchmakingProfile fromJson(JSONObject json) {
		return new MatchmakingProfile(json);
	}

	public String getId() {
		return id;
	}

	/**
	 * The known person of the id, or null
	 */
	public Person findPerson(String personId) {
		return persons.get(personId);
	}

	/**
	 * Whether the person invited the profile to connect
	 */
	public boolean isInvitedBy(String personId) {
		return invitations.contains(personId);
	}
}
