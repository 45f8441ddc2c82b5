/*
 * Stand-in for the matchmaking sign-in service: tokens made and kept on the device, as LectureAuth does.
 */
package account;

/**
 * The sign-in tokens of the matchmaking accounts
 */
public final class MatchmakingAuth extends LectureAuth {

	private static MatchmakingAuth instance;

	private MatchmakingAuth() {
		super("matchmakingAuth");
	}

	public static synchronized MatchmakingAuth getInstance() {
		if (instance == null) {
			instance = new MatchmakingAuth();
		}
		return instance;
	}

	/**
	 * The id of the account the app signs in with: the configuration's matchmakingAuthId, or "default"
	 */
	public static String getDefaultId() {
		return defaultId("matchmakingAuthId");
	}
}
