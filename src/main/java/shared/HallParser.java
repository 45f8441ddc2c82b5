package shared;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Reads the hall from an innovation link; a hall's messages are the feed items of its category
 */
public final class HallParser {

	private HallParser() {
	}

	/**
	 * The link's hall parameter ("*" for all halls), or null where it has none
	 */
	public static String extractHall(Uri uri) {
		String hall = uri.getQueryParameter("hall");
		hall = hall != null ? hall.trim() : null;
		return TextUtils.isEmpty(hall) ? null : hall;
	}

	/**
	 * Whether scanning a hall's code clears its messages (the config's hallClearance), so that read ones no
	 * longer count
	 */
	public static boolean isClearanceEnabled() {
		return Boolean.TRUE.equals(EyeGuideCFApp.getInstance().getConfig().get("hallClearance"));
	}
}
