package app.services;

/**
 * How often the lists are brought up to date, in the order of the labels of R.array.pref_update_interval
 */
public enum UpdateInterval {
	ON_START,
	HOURLY,
	DAILY,
	MANUALLY;

	private static String[] labels = new String[0];

	/**
	 * The labels of the intervals, in their order
	 */
	public static void setLabels(String[] values) {
		labels = values;
	}

	public String getLabel() {
		return ordinal() < labels.length ? labels[ordinal()] : name();
	}
}
