package app.common;

/**
 * An item that a list of the app shows
 */
public interface ListItem {

	String getId();
}
