package app.alerts;

/**
 * When the visitor is alerted of a favorite event, in the order of the labels of R.array.AlertsState1/2: at its
 * start, or the alert interval in minutes, hours or days before
 */
public enum AlertMode {
	AT_START,
	MINUTES_BEFORE,
	HOURS_BEFORE,
	DAYS_BEFORE
}
