package interest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.InterestDisplayType;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import util.ConfigMap;

/**
 * The titles of matchmaking interests and their categories, from the configuration's mmInterestTitles (a
 * dictionary from id to title)
 */
public class InterestFormatter {
	private final List<String> ids;

	public InterestFormatter() {
		this(Collections.emptyList());
	}

	/**
	 * A formatter of the interests of the ids
	 */
	public InterestFormatter(List<String> ids) {
		this.ids = ids;
	}

	private static String title(String id) {
		ConfigMap titles = EyeGuideCFApp.getInstance().getConfig().getMap("mmInterestTitles");
		return titles != null ? titles.getString(id, null) : null;
	}

	/**
	 * The category of the id; its title is empty where the category is unknown
	 */
	public Interest getCategory(InterestDisplayType type, String category) {
		String title = title(category);
		return new Interest(category, title != null ? title : "");
	}

	/**
	 * The known interests of the ids: in their order for DETAIL, sorted by title for LIST
	 */
	public List<Interest> getItems(InterestDisplayType type) {
		List<Interest> items = new ArrayList<>();
		for (String id : ids) {
			String title = title(id);
			if (title != null) {
				items.add(new Interest(id, title));
			}
		}
		if (type == InterestDisplayType.LIST) {
			items.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
		}
		return items;
	}
}
