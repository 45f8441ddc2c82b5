package feed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.common.InterestDisplayType;
import app.core.Logger;
import app.util.DataStore;
import manager.RssFeedManager;

/**
 * The items of the loaded feeds that are about one hall ("*" for all halls)
 */
public class FeedQuery {
	private final String hall;

	public FeedQuery(String hall) {
		this.hall = hall;
	}

	/**
	 * The hall's items for a list, each once, in the feeds' order, with the read state they had; from then on
	 * they count as read, since the visitor has been shown them
	 */
	public ArrayList<FeedItem> query(InterestDisplayType displayType) {
		ArrayList<FeedItem> result = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (File file : RssFeedManager.getInstance().getCachedFeeds()) {
			try (InputStream in = new FileInputStream(file)) {
				for (FeedItem item : FeedItem.parse(in)) {
					if (item.isInCategory(hall) && ids.add(item.getId())) {
						result.add(item);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				Logger.w("cannot read feed " + file, e);
			}
		}
		SQLiteDatabase db = DataStore.getInstance().getDatabase();
		db.beginTransaction();
		try {
			for (String id : ids) {
				ContentValues values = new ContentValues();
				values.put("id", id);
				db.insertWithOnConflict(DataStore.TABLE_FEED_READ, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}
}
