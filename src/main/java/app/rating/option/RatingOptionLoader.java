package app.rating.option;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.common.InterestDisplayType;
import app.event.data.EventRepository;

/**
 * The options of a rating item, from the catalogue; none for a star rating
 */
public class RatingOptionLoader {
	private final String ratingId;

	public RatingOptionLoader(String ratingId) {
		this.ratingId = ratingId;
	}

	public List load(InterestDisplayType type) {
		List<RatingOption> options = new ArrayList<>();
		for (JSONObject entry : EventRepository.getCatalogEntries("ratingOptions", "rating", ratingId)) {
			options.add(new RatingOption(entry));
		}
		return options;
	}
}
