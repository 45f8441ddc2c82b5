package app.util;

/**
 * Small helpers for texts
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Whether the text is null or has nothing but white space
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * The initials of a name: the first letters of its first and last word, upper case ("Anna M. Berg" gives "AB")
	 */
	public static String getInitials(String name) {
		if (isEmpty(name)) {
			return "";
		}
		String[] words = name.trim().split("\\s+");
		String initials = words[0].substring(0, 1);
		if (words.length > 1) {
			initials += words[words.length - 1].substring(0, 1);
		}
		return initials.toUpperCase();
	}
}
