package feed;

import android.database.Cursor;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.DataStore;

/**
 * An item of an RSS feed: its id (guid, else link, else title), its categories (the halls it is about) and
 * whether the visitor has been shown it
 */
public class FeedItem {
	private final String id;
	private final List<String> categories;
	private final boolean read;

	private FeedItem(String id, List<String> categories, boolean read) {
		this.id = id;
		this.categories = categories;
		this.read = read;
	}

	public String getId() {
		return id;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Whether the item is about the hall; "*" stands for every hall
	 */
	public boolean isInCategory(String hall) {
		if ("*".equals(hall)) {
			return true;
		}
		for (String category : categories) {
			if (category.equalsIgnoreCase(hall)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The items of an RSS document, in its order, with their read state from the app's database
	 */
	public static List<FeedItem> parse(InputStream in) throws IOException, XmlPullParserException {
		Set<String> readIds = new HashSet<>();
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_FEED_READ, new String[]{"id"},
				null, null, null, null, null)) {
			while (c.moveToNext()) {
				readIds.add(c.getString(0));
			}
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<FeedItem> items = new ArrayList<>();
		boolean inItem = false;
		String guid = null;
		String link = null;
		String title = null;
		List<String> categories = new ArrayList<>();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equals(name)) {
					inItem = true;
					guid = null;
					link = null;
					title = null;
					categories = new ArrayList<>();
				} else if (inItem && "guid".equals(name)) {
					guid = parser.nextText().trim();
				} else if (inItem && "link".equals(name)) {
					link = parser.nextText().trim();
				} else if (inItem && "title".equals(name)) {
					title = parser.nextText().trim();
				} else if (inItem && "category".equals(name)) {
					categories.add(parser.nextText().trim());
				}
			} else if (type == XmlPullParser.END_TAG && inItem && "item".equals(parser.getName())) {
				inItem = false;
				String id = guid != null && !guid.isEmpty() ? guid : link != null && !link.isEmpty() ? link : title;
				if (id != null && !id.isEmpty()) {
					items.add(new FeedItem(id, categories, readIds.contains(id)));
				}
			}
		}
		return items;
	}
}
