package app.positioning;

/**
 * How a page places the visitor on the map: not at all, by the device's position, by the visitor's choice, only to
 * the hall and booth, or as the page itself decides
 */
public enum PositioningMode {
	NONE,
	AUTOMATIC,
	MANUAL,
	HALL_AND_BOOTH,
	CUSTOM
}
