/*
 * One stop of a route parsed from JSON, with an id, optional earliest and latest arrival times, a
 * duration and a distance. Equality covers all of them.
 */
package route;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * A node of a route
 */
public class RouteNode {
    private String nodeId;

    private Date earliestArrival, latestArrival;

    private int duration;
    private double distance;

    /**
     * Creates a route node from Json
     */
    public static RouteNode fromJson(JSONObject object) throws JSONException {
        RouteNode node = new RouteNode();
        // id is required, and getString throws JSONException when it is absent. The arrival times
        // stay null when their keys are missing.
        node.nodeId = object.getString("id");
        // Duration and distance default to 0. optInt truncates a fractional value, so 2.7 gives 2.
        node.duration = object.optInt("duration", 0);
        if(object.has("earliestArrivalTime")) {
            node.earliestArrival = AppUtils.parseIsoDate(object.getString("earliestArrivalTime"));
        }
        if(object.has("latestArrivalTime")) {
            node.latestArrival = AppUtils.parseIsoDate(object.getString("latestArrivalTime"));
        }
        node.distance = object.optDouble("distance", 0);
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RouteNode routeNode = (RouteNode) o;
        // nodeId needs no null check, because fromJson sets it with getString, which never yields
        // null.
        return duration == routeNode.duration &&
                Double.compare(routeNode.distance, distance) == 0 &&
                nodeId.equals(routeNode.nodeId) &&
                Objects.equals(earliestArrival, routeNode.earliestArrival) &&
                Objects.equals(latestArrival, routeNode.latestArrival);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, earliestArrival, latestArrival, duration, distance);
    }
}
