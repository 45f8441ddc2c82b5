/*
 * Stand-in for the lecture (and, through MatchmakingAuth, the matchmaking) sign-in service: the maker's sign-in
 * server can't be had here, so the tokens are made and kept on the device (a random value per account id) and no
 * server issues or checks them.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The sign-in tokens of the lecture accounts
 */
public class LectureAuth {

	private static LectureAuth instance;

	private final SharedPreferences prefs;

	LectureAuth(String prefsName) {
		prefs = EyeGuideCFApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static synchronized LectureAuth getInstance() {
		if (instance == null) {
			instance = new LectureAuth("lectureAuth");
		}
		return instance;
	}

	/**
	 * The id of the account the app signs in with: the configuration's lectureAuthId, or "default"
	 */
	public static String getDefaultId() {
		return defaultId("lectureAuthId");
	}

	static String defaultId(String key) {
		Object id = EyeGuideCFApp.getInstance().getConfig().get(key);
		return id instanceof String && !((String) id).isEmpty() ? (String) id : "default";
	}

	public Account forId(String id) {
		return new Account(id);
	}

	/**
	 * One account's sign-in
	 */
	public final class Account {
		private final String id;

		Account(String id) {
			this.id = id;
		}

		/**
		 * The account's token, made the first time it is asked for and kept from then on
		 */
		public String getToken() {
			synchronized (LectureAuth.this) {
				String key = "token_" + id;
				String token = prefs.getString(key, null);
				if (token == null) {
					token = UUID.randomUUID().toString();
					prefs.edit().putString(key, token).apply();
				}
				return token;
			}
		}
	}
}
