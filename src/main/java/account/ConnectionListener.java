package account;

import java.util.Collection;
import java.util.List;

/**
 * Hears what the sync with the server changed in the visitor's favorites; called on the main thread
 */
public interface ConnectionListener {

	/**
	 * The favorites are the same, but what they hold changed (an event's time, place, details or slides)
	 */
	void onFavoritesChanged();

	/**
	 * The sync brought another list of favorites
	 */
	void onFavoritesUpdated(List updatedFavorites);

	/**
	 * A sync has stored the events of the favorites (Event records)
	 */
	void onRecordsLoaded(Collection records);
}
