package entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interests of a matchmaking profile in one category, by group: what it offers, what it searches and its
 * plain interests (interest ids)
 */
public class InterestProfile {
	private static final String OFFER = "offer";
	private static final String SEARCH = "search";
	private static final String INTERESTS = "interests";
	private static final String[] GROUPS = {OFFER, SEARCH, INTERESTS};

	private final Map<String, List<String>> groups = new HashMap<>();

	/**
	 * The groups
	 */
	public static String[] getGroups() {
		return GROUPS;
	}

	/**
	 * The group of another profile that meets this group: offers meet searches and the other way round, plain
	 * interests meet plain interests
	 */
	public static String getCounterpart(String group) {
		return OFFER.equals(group) ? SEARCH : SEARCH.equals(group) ? OFFER : group;
	}

	/**
	 * The profile of a JSON object of groups, each an array of interest ids
	 */
	static InterestProfile fromJson(JSONObject json) {
		InterestProfile profile = new InterestProfile();
		for (String group : GROUPS) {
			JSONArray ids = json.optJSONArray(group);
			if (ids != null) {
				List<String> list = new ArrayList<>();
				for (int i = 0; i < ids.length(); i++) {
					list.add(ids.optString(i));
				}
				profile.setGroup(group, list);
			}
		}
		return profile;
	}

	/**
	 * The categories of a JSON object, each a profile
	 */
	static Map<String, InterestProfile> fromJsonMap(JSONObject json) {
		Map<String, InterestProfile> map = new HashMap<>();
		for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String category = keys.next();
			JSONObject profile = json.optJSONObject(category);
			if (profile != null) {
				map.put(category, fromJson(profile));
			}
		}
		return map;
	}

	/**
	 * The ids of the group, or null where the profile has none
	 */
	public List<String> getGroup(String group) {
		return groups.get(group);
	}

	public void setGroup(String group, List<String> ids) {
		groups.put(group, ids);
	}

	public List<String> getInterests() {
		return getGroup(INTERESTS);
	}

	public boolean hasPlainInterests() {
		return getInterests() != null && !getInterests().isEmpty();
	}
}
