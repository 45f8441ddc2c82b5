package api;

import android.content.Context;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import account.MatchmakingAuth;
import app.core.AppSettings;
import app.core.Logger;
import app.util.HttpUploader;
import entity.MatchmakingProfile;

/**
 * The user's sessions with the matchmaking service
 */
public final class SessionManager {
	private static MatchmakingProfile profile;

	private SessionManager() {
	}

	/**
	 * The signed-in visitor's profile: the one loaded in this session, else (away from the main thread) loaded
	 * from the matchmaking server; null where the visitor is not signed in or the server refuses the session
	 */
	public static synchronized MatchmakingProfile getProfile(Context context) {
		if (!AppSettings.isMatchmakingLoggedIn()) {
			return null;
		}
		if (profile == null && Looper.myLooper() != Looper.getMainLooper()) {
			String url = ApiClient.url("/profiles/" + android.net.Uri.encode(MatchmakingAuth.getDefaultId()));
			StringBuffer answer = new StringBuffer();
			try {
				if (url != null && HttpUploader.send(url, null, null, answer) == HttpURLConnection.HTTP_OK) {
					profile = MatchmakingProfile.fromJson(new JSONObject(answer.toString()));
				} else {
					Logger.warn("no matchmaking profile: " + answer);
				}
			} catch (IOException | JSONException e) {
				Logger.w("matchmaking profile not loaded", e);
			}
		}
		return profile;
	}

	/**
	 * Forgets the profile of the session
	 */
	public static synchronized void reset() {
		profile = null;
	}

	/**
	 * The state a session event reports
	 */
	public enum Status {
	}
}
