package content;

import java.util.Date;

/**
 * Content that is shown only within its schedule: between start and end, or within one of the periods that
 * startArray and endArray give pairwise
 */
public class ScheduledContent {
	protected Date start;
	protected Date end;
	protected Date[] startArray;
	protected Date[] endArray;
	/**
	 * The interests the content is meant for
	 */
	protected String[] interests;

	/**
	 * Whether the schedule includes the given time; an open start or end does not limit it
	 */
	public boolean isScheduledAt(Date now) {
		if ((start != null && now.before(start)) || (end != null && now.after(end))) {
			return false;
		}
		if (startArray == null || endArray == null) {
			return true;
		}
		for (int i = 0; i < Math.min(startArray.length, endArray.length); i++) {
			if (!now.before(startArray[i]) && !now.after(endArray[i])) {
				return true;
			}
		}
		return false;
	}
}
