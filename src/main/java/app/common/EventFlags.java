package app.common;

/**
 * The flags of a catalogue event (its "flags" field, a sum): 8 its favorites remind of it, 32 its rating takes a
 * comment, 128 it has a live link on its day
 */
public final class EventFlags {

	private EventFlags() {
	}

	public static boolean has(int flags, int flag) {
		return (flags & flag) == flag;
	}
}
