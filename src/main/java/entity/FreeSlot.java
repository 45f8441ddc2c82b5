package entity;

import java.util.Calendar;

/**
 * A time both the visitor and a person are free to meet, as the matchmaking server offers it
 */
public class FreeSlot {
	private final int id;
	private final Calendar start;
	private final Calendar end;

	public FreeSlot(int id, Calendar start, Calendar end) {
		this.id = id;
		this.start = start;
		this.end = end;
	}

	public int getId() {
		return id;
	}

	public Calendar getStart() {
		return start;
	}

	public Calendar getEnd() {
		return end;
	}
}
