package badges;

/**
 * What a feed adds to a tab's badge: its unread entries and those updated since they were read
 */
public class FeedCount {
	private final int unread;
	private final int updated;

	public FeedCount(int unread, int updated) {
		this.unread = unread;
		this.updated = updated;
	}

	/**
	 * The number the badge shows for the feed
	 */
	public int getCount() {
		return unread + updated;
	}
}
