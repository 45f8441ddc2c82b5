package badges;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import favorites.FavoriteItem;
import tabs.TabController;

/**
 * The numbers on the tabs' badges: entries are added to a source and then bound to the tab whose badge counts
 * them
 */
public final class FavoritesRepository {

	/**
	 * Where a badge's entries come from
	 */
	public enum Source {
		FAVORITES,
		RSS,
		MATCHMAKING
	}

	private static final FavoritesRepository INSTANCE = new FavoritesRepository();

	private final List<Entry> entries = new ArrayList<>();

	private FavoritesRepository() {
	}

	public static FavoritesRepository getInstance() {
		return INSTANCE;
	}

	/**
	 * Removes the source's entries
	 */
	public synchronized void clear(Source source) {
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().source == source) {
				iterator.remove();
			}
		}
	}

	/**
	 * A favorite counts one
	 */
	public synchronized void add(Source source, FavoriteItem item) {
		entries.add(new Entry(source, 1));
	}

	public synchronized void add(Source source, FeedCount count) {
		entries.add(new Entry(source, count.getCount()));
	}

	/**
	 * Gives the source's entries that no tab counts yet to the tab
	 */
	public synchronized void bind(TabController.TabType tab, Source source) {
		for (Entry entry : entries) {
			if (entry.source == source && entry.tab == null) {
				entry.tab = tab;
			}
		}
	}

	/**
	 * The sum of the entries bound to the tab
	 */
	public synchronized int getCount(TabController.TabType tab) {
		int sum = 0;
		for (Entry entry : entries) {
			if (tab != null && entry.tab == tab) {
				sum += entry.count;
			}
		}
		return sum;
	}

	private static final class Entry {
		final Source source;
		final int count;
		TabController.TabType tab;

		Entry(Source source, int count) {
			this.source = source;
			this.count = count;
		}
	}
}
