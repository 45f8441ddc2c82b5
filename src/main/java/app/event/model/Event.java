package app.event.model;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

import app.common.EventFlags;
import app.util.AppUtils;
import app.util.DataStore;
import model.PersonRecord;

/**
 * An event of the catalogue
 */
public class Event extends PersonRecord {
	private final String id;
	private final boolean changed;
	private final boolean newDetails;
	private final boolean newSlides;
	/**
	 * The event's fields as the catalogue (catalog.json) or the event server has them
	 */
	private JSONObject data = new JSONObject();

	/**
	 * An event with what changed since the visitor last saw it: its time or place, its details, its slides
	 */
	public Event(String id, boolean changed, boolean newDetails, boolean newSlides) {
		this.id = id;
		this.changed = changed;
		this.newDetails = newDetails;
		this.newSlides = newSlides;
	}

	public Event(JSONObject data) {
		this(data.optString("id"), false, false, false);
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public boolean hasChanged() {
		return changed;
	}

	public boolean hasNewDetails() {
		return newDetails;
	}

	public boolean hasNewSlides() {
		return newSlides;
	}

	/**
	 * The text field of the key, or null where the event has none
	 */
	protected String text(String key) {
		return data.isNull(key) ? null : data.optString(key);
	}

	public String getTitle() {
		return text("title");
	}

	public String getSubtitle() {
		return text("subtitle");
	}

	public String getSlug() {
		return text("slug");
	}

	public String getCategory() {
		return text("category");
	}

	/**
	 * The page's title where its uri names none: the title, else the category
	 */
	public String getFallbackTitle() {
		String title = getTitle();
		return title != null ? title : EventLabel.create(getCategory(), null, null).getLabel();
	}

	public String getLocation() {
		return text("location");
	}

	public String getDescription() {
		return text("description");
	}

	public String getSummary() {
		return text("summary");
	}

	public boolean isHtmlDescription() {
		return data.optBoolean("htmlDescription");
	}

	public String getWebsiteUrl() {
		return text("website");
	}

	/**
	 * The website as a link: with https where it has no scheme
	 */
	public String getWebsiteLink() {
		String url = getWebsiteUrl();
		return url == null || Uri.parse(url).getScheme() != null ? url : "https://" + url;
	}

	public String getShareUrl() {
		return text("shareUrl");
	}

	public Date getStartDate() {
		return date("start");
	}

	public Date getEndDate() {
		return date("end");
	}

	private Date date(String key) {
		String value = text(key);
		return value != null ? AppUtils.parseIsoDate(value) : null;
	}

	/**
	 * Whether the date range is shown as a link
	 */
	public boolean isDateHtml() {
		return data.optBoolean("dateHtml");
	}

	public boolean isCancelled() {
		return data.optBoolean("cancelled");
	}

	public String getBadgeText() {
		return text("badge");
	}

	/**
	 * The badge's colour, -1 where it has none
	 */
	public int getBadgeColor() {
		String color = text("badgeColor");
		return color != null ? Color.parseColor(color) : -1;
	}

	/**
	 * The colours of the badge's gradient, or null
	 */
	public int[] getBadgeGradient() {
		JSONArray colors = data.optJSONArray("badgeGradient");
		if (colors == null) {
			return null;
		}
		int[] gradient = new int[colors.length()];
		for (int i = 0; i < gradient.length; i++) {
			gradient[i] = Color.parseColor(colors.optString(i));
		}
		return gradient;
	}

	public int getFlags() {
		return data.optInt("flags");
	}

	public boolean hasFlag(int flag) {
		return EventFlags.has(getFlags(), flag);
	}

	public String getParentEventId() {
		return text("parent");
	}

	public boolean hasParent() {
		return getParentEventId() != null;
	}

	/**
	 * How many places can be reserved; 0 where the event takes no reservations
	 */
	public int getRegistrationCount() {
		return data.optInt("registrations");
	}

	public String[] getGalleryTitles() {
		return galleries("title");
	}

	/**
	 * The preview images (asset names) of the galleries, "" where one has none
	 */
	public String[] getGalleryUrls() {
		return galleries("image");
	}

	private String[] galleries(String key) {
		JSONArray galleries = data.optJSONArray("galleries");
		String[] values = new String[galleries != null ? galleries.length() : 0];
		for (int i = 0; i < values.length; i++) {
			values[i] = galleries.optJSONObject(i).optString(key);
		}
		return values;
	}

	/**
	 * 1 where the event is among the favorites, else 0
	 */
	public int getFavoriteState() {
		try (Cursor c = DataStore.getInstance().getDatabase().query(DataStore.TABLE_FAVORITES, new String[]{"id"},
				"id = ? AND type = 'event'", new String[]{id}, null, null, null)) {
			return c.moveToFirst() ? 1 : 0;
		}
	}
}
