package manager;

import java.util.List;

/**
 * Hears when RssFeedManager has loaded the feeds; called on the main thread
 */
public interface LoadListener {

	/**
	 * The unread items per feed (Long, null where the feed could not be loaded), in the order of
	 * RssFeedManager.getFeedUrl
	 */
	void onFeedsLoaded(List counts);
}
