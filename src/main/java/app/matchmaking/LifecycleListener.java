package app.matchmaking;

import api.SessionManager;

/**
 * Hears how the matchmaking session goes; called on the main thread
 */
public interface LifecycleListener {

	/**
	 * A refresh of the matchmaking state has finished
	 */
	void onSessionUpdated();

	/**
	 * Another person (or nobody) is signed in now, so what was shown of the former must be loaded anew
	 */
	void onReloadRequested();

	/**
	 * The server refused the session and asks for an action of the given type (such as "login"); returns
	 * whether the listener takes care of it
	 */
	boolean onActionRequested(String intentType, int errorCode, String errorText);

	/**
	 * A session of the type (a visit, a call) changed its status
	 */
	void onSessionEvent(String sessionType, String uuid, int timestamp, String visitUrl, SessionManager.Status status);
}
