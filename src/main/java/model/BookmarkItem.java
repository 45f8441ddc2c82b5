package model;

import data.BookmarkStore;

/**
 * A page the user can keep as a bookmark: its title and url
 */
public class BookmarkItem {

	/**
	 * The flag of an item that is among the bookmarks already (the "highlighted" state of the list icons)
	 */
	private static final int FLAG_BOOKMARKED = 4;

	private final String title;
	private final String url;

	public BookmarkItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The state flags for the bookmark icon: FLAG_BOOKMARKED when the url is bookmarked, else none
	 */
	public int getFlags() {
		return BookmarkStore.getInstance().isBookmarked(url) ? FLAG_BOOKMARKED : 0;
	}
}
