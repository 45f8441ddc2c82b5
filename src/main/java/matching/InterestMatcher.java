package matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppSettings;

/**
 * Orders interests by how they match the visitor's own
 */
public final class InterestMatcher {

	private InterestMatcher() {
	}

	/**
	 * The ids with the matching ones first, each part in its order; as they are where the category is not one
	 * the matchmaking matches in (AppSettings.getMatchingCategories, all where none are named)
	 */
	public static List<String> sortByMatch(String category, List<String> ids, List<String> matches) {
		String[] categories = AppSettings.getMatchingCategories();
		if (matches == null || (categories != null && categories.length > 0
				&& !Arrays.asList(categories).contains(category))) {
			return ids;
		}
		List<String> sorted = new ArrayList<>(ids);
		sorted.sort((a, b) -> Boolean.compare(!matches.contains(a), !matches.contains(b)));
		return sorted;
	}
}
