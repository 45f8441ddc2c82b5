package api;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Logger;
import app.network.ResponseCallback;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import entity.MatchmakingProfile;

/**
 * The matchmaking server's services for the signed-in profile and another person
 */
public final class MatchmakingApi {

	private MatchmakingApi() {
	}

	private static String personPath(String profileId, String personId) {
		return "/profiles/" + Uri.encode(profileId) + "/persons/" + Uri.encode(personId);
	}

	/**
	 * The person as the profile sees it
	 */
	public static void loadPerson(Context context, boolean showProgress, ResponseCallback callback, String profileId, String personId) {
		ApiClient.request(context, showProgress, personPath(profileId, personId), null, callback);
	}

	/**
	 * Asks the person for a contact, with the message
	 */
	public static void sendContactRequest(Context context, ResponseCallback callback, String profileId, String personId, String message) {
		JSONObject body = new JSONObject();
		try {
			body.put("message", message);
		} catch (JSONException e) {
			Logger.logException(e);
		}
		ApiClient.request(context, true, personPath(profileId, personId) + "/requests", body, callback);
	}

	/**
	 * Hides the person from the profile's lists
	 */
	public static void hideContact(Context context, String profileId, String personId, ResponseCallback callback) {
		ApiClient.request(context, true, personPath(profileId, personId) + "/hide", new JSONObject(), callback);
	}

	public static void unhideContact(Context context, String profileId, String personId, ResponseCallback callback) {
		ApiClient.request(context, true, personPath(profileId, personId) + "/unhide", new JSONObject(), callback);
	}

	/**
	 * Accepts the person's invitation to connect
	 */
	public static void connect(Context context, ResponseCallback callback, String profileId, String personId) {
		ApiClient.request(context, true, personPath(profileId, personId) + "/connect", new JSONObject(), callback);
	}

	/**
	 * Whether the person invited the signed-in profile to connect
	 */
	public static boolean canConnect(String personId) {
		MatchmakingProfile profile = SessionManager.getProfile(EyeGuideCFApp.getInstance());
		return profile != null && profile.isInvitedBy(personId);
	}

	/**
	 * Asks the person for a meeting ({"title", "start", "end"}); the answer is the pending meeting
	 */
	public static void requestMeeting(Context context, String profileId, String personId, JSONObject meeting, ResponseCallback callback) {
		ApiClient.request(context, true, personPath(profileId, personId) + "/meetings", meeting, callback);
	}
}
