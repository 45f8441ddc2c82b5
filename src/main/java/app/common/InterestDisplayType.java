package app.common;

/**
 * How a list of items is to be shown
 */
public enum InterestDisplayType {
	LIST,
	/**
	 * The items in the order given (as they match)
	 */
	DETAIL
}
