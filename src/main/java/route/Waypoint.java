/*
 * Immutable stop on a route, parsed from JSON by fromJson and compared by value over all its
 * fields. Missing optional fields get markers that the getters pass through: -1 for distance and
 * duration, empty strings for both direction fields, and null for type, location and the arrival
 * times. getMidpoint derives the time halfway between earliest and latest arrival. The nested
 * WaypointType maps the type string regardless of case.
 */
package route;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class Waypoint {

    private final String waypointId, entityId;

    private final double distance;

    private final int duration;

    private final Date earliestArrival, latestArrival;

    private final String direction, directionDetail;

    private final String location;

    private final WaypointType type;

    private Waypoint(String waypointId,
                     String entityId,
                     WaypointType type,
                     String direction, String directionDetail, double distance, int duration, Date earliestArrival, Date latestArrival, String location) {
        this.waypointId = waypointId;
        this.entityId = entityId;
        this.type = type;
        this.direction = direction;
        this.directionDetail = directionDetail;
        this.distance = distance;
        this.duration = duration;
        this.earliestArrival = earliestArrival;
        this.latestArrival = latestArrival;
        this.location = location;
    }

    public static Waypoint fromJson(JSONObject object) throws JSONException {
        // An unknown type string also leaves type null, because WaypointType.fromString returns
        // null when nothing matches.
        WaypointType type = null;
        if(object.has("type")) {
            type = WaypointType.fromString(object.getString("type"));
        }

        // -1 marks a missing distance or duration, so callers can tell it apart from a real 0.
        double distance = object.optDouble("distance", -1);
        int duration = object.optInt("duration", -1);

        String direction = object.optString("direction", "");
        String directionDetail = object.optString("directionDetail", "");

        Date earliestArrival = null, latestArrival = null;

        if(object.has("earliestArrivalTime")) {
            // When parseIsoDate returns null the field stays null, the same as for a missing key.
            Date date = AppUtils.parseIsoDate(object.getString("earliestArrivalTime"));
            if(date != null) {
                earliestArrival = date;
            }
        }

        if(object.has("latestArrivalTime")) {
            Date date = AppUtils.parseIsoDate(object.getString("latestArrivalTime"));
            if(date != null) {
                latestArrival = date;
            }
        }

        // id and entity_id are required, and getString throws JSONException when either is absent.
        // A missing location becomes null, not an empty string.
        String waypointId = object.getString("id");
        String entityId = object.getString("entity_id");
        String location = object.optString("location", null);
        return new Waypoint(waypointId, entityId, type, direction, directionDetail, distance, duration, earliestArrival, latestArrival, location);
    }

    public double getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public Date getEarliestArrival() {
        return earliestArrival;
    }

    public Date getLatestArrival() {
        return latestArrival;
    }

    public String getWaypointId() {
        return waypointId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getLocation() {
        return location;
    }

    public Date getMidpoint() {
        // Half the span is rounded to whole milliseconds. Earliest 10:00 and latest 10:30 give a
        // delta of 900000 ms and a midpoint of 10:15; a 3 ms span gives 1.5, rounded to 2. Both
        // arrival times must be set, since a null one throws NullPointerException.
        long deltaMs = Math.round((getLatestArrival().getTime() - getEarliestArrival().getTime() ) * 0.5);
        return new Date(getEarliestArrival().getTime() + deltaMs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Waypoint waypoint = (Waypoint) o;
        // waypointId is compared without a null check because fromJson always sets it from
        // getString. type is an enum, so == is enough.
        return Double.compare(waypoint.distance, distance) == 0 &&
                duration == waypoint.duration &&
                waypointId.equals(waypoint.waypointId) &&
                type == waypoint.type &&
                Objects.equals(direction, waypoint.direction) &&
                Objects.equals(directionDetail, waypoint.directionDetail) &&
                Objects.equals(entityId, waypoint.entityId) &&
                Objects.equals(earliestArrival, waypoint.earliestArrival) &&
                Objects.equals(latestArrival, waypoint.latestArrival) &&
                Objects.equals(location, waypoint.location);
    }

    public WaypointType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(waypointId, type, direction, directionDetail, entityId, distance, duration, earliestArrival, latestArrival, location);
    }

    /**
     * Defines all waypoint types inclusive start and finish
     */
    public enum WaypointType {

        PRIVATE_TALK,

        /**
         * The waypoint defines the starting point
         */
        START,

        /**
         * The waypoint defines the finish point
         */
        FINISH,

        /**
         * A walk from point A to point B. The entity in this waypoint is
         * point A
         */
        WALK,

        POI,

        TALK,

        COMPANY,

        APPOINTMENT,

        /**
         * The exit node
         */
        EXIT,

        PRODUCT;

        /**
         * Matching ignores case, so "walk" and "WALK" both give WALK. Any other string, or null,
         * gives null.
         */
        public static WaypointType fromString(String value) {
            for(WaypointType type : values())  {
                if(type.toString().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
