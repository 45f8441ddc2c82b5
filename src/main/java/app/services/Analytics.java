package app.services;

import app.util.AnalyticsSession;
import app.util.DataStore;

/**
 * Switches the collection of usage records on and off
 */
public final class Analytics {

	private Analytics() {
	}

	/**
	 * On: what was recorded goes to the analytics server; off: what was recorded is dropped
	 */
	public static void setEnabled(boolean enabled) {
		if (enabled) {
			AnalyticsSession.sendPending();
		} else {
			DataStore.getInstance().clearRecords();
		}
	}
}
