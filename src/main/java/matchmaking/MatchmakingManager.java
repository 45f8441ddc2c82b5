package matchmaking;

import android.net.Uri;

import app.matchmaking.AppState;
import app.util.IntentUris;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Follows the pages the app shows for matchmaking: once a matchmaking page has loaded, the matchmaking state
 * (and with it the tab's badge) is read again
 */
public class MatchmakingManager {

	private static final String MATCHMAKING_PAGE = "matchmaking.html";

	private static MatchmakingManager instance;

	public static synchronized MatchmakingManager getInstance() {
		if (instance == null) {
			instance = new MatchmakingManager();
		}
		return instance;
	}

	/**
	 * Called with the uri of a page that has finished loading
	 */
	public void handleUri(Uri uri) {
		if (isMatchmakingPage(uri)) {
			AppState.getInstance().refresh();
		}
	}

	private static boolean isMatchmakingPage(Uri uri) {
		if (uri == null || !IntentUris.isAppScheme(uri.getScheme())) {
			return false;
		}
		return EyeGuideCFApp.getInstance().matchmakingHost.equals(uri.getHost())
				|| MATCHMAKING_PAGE.equals(uri.getLastPathSegment());
	}
}
