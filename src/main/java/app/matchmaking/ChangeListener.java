package app.matchmaking;

/**
 * Hears what a refresh of the matchmaking state changed; called on the main thread
 */
public interface ChangeListener {
	/**
	 * A contact request came in
	 */
	int ADDED = 1;
	/**
	 * A contact request was answered or withdrawn
	 */
	int REMOVED = 2;

	/**
	 * The contact request of the id was ADDED or REMOVED
	 */
	void onDataChanged(String id, int action);

	/**
	 * The visitor's conversations, contacts or own person id changed
	 */
	void onCountChanged(int channels, int members, int selfId);

	/**
	 * A message of the matchmaking chat came in
	 */
	void onMessage(String sender, String type, String message);

	/**
	 * Something in the scope (a channel, a meeting) happened
	 */
	void onEvent(String scope, String type, int value, String metadata);
}
