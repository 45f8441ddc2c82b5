package api;

/**
 * The user's sessions with the matchmaking service
 */
public final class SessionManager {

	private SessionManager() {
	}

	/**
	 * The state a session event reports
	 */
	public enum Status {
	}
}
