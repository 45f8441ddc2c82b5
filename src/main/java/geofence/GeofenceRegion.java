/*
 * Parses a region definition of latitude, longitude and radius, separated by single spaces, into a
 * circle, and holds the geofence actions configured for it.
 */
package geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceRegion {
	
	private String definition;
	private double latitude;
	private double longitude;
	private int radius;
	private List actions = new ArrayList();
	
	private void addActions(Object[] actions) {
		for (Object action : actions) {
			// Each array element must be a Map holding one action's config.
			this.actions.add(new GeofenceAction((Map)action));
		}
	}
	
	public String getDefinition() {
		return definition;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getRadius() {
		return radius;
	}

	/**
	 * The live list is returned, so callers can change the region's actions through it.
	 */
	public List getActions() {
		return actions;
	}
	
	public GeofenceRegion(String definition, Object[] actions) {
		this.definition = definition;

		// Splitting on one space turns "52.5 13.4 150" into 52.5, 13.4 and 150. Elements past the
		// third are ignored. Fewer than three elements throw ArrayIndexOutOfBoundsException, and a
		// non-numeric part, including the empty one left by a double space, throws
		// NumberFormatException.
		String[] defElements = definition.split(" ");

		this.latitude = Double.parseDouble(defElements[0].trim());
		this.longitude = Double.parseDouble(defElements[1].trim());
		this.radius = Integer.parseInt(defElements[2].trim());

		addActions(actions);
	}
	
	public GeofenceRegion(String definition, Map action) {
		this.definition = definition;

		String[] defElements = definition.split(" ");

		this.latitude = Double.parseDouble(defElements[0].trim());
		this.longitude = Double.parseDouble(defElements[1].trim());
		this.radius = Integer.parseInt(defElements[2].trim());

		this.actions.add(new GeofenceAction(action));
	}
}
