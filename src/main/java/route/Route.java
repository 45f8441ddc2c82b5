/*
 * Builds a route from a JSON object: total distance and duration, start and end times, an ordered
 * list of RouteNode and an optional ordered list of Waypoint. Fields are set only by fromJson,
 * because the class has only the implicit constructor. equals and hashCode cover every field,
 * including both lists element by element.
 */
package route;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * A route represents the base structure for a tour
 */
public class Route {
    private double distanceSum;
    private double durationSum;

    private Date start, end;
    private List nodes;
    private List waypoints;

    public static Route fromJson(JSONObject object) throws JSONException {
        Route route = new Route();
        // getDouble, getString and getJSONArray throw JSONException when their key is missing, so
        // a route lacking a sum, a time or nodes is rejected as a whole.
        route.distanceSum = object.getDouble("distanceSumM");
        route.durationSum = object.getDouble("durationSumMin");
        route.start = AppUtils.parseIsoDate(object.getString("start"));
        route.end = AppUtils.parseIsoDate(object.getString("end"));
        JSONArray jsonNodes = object.getJSONArray("nodes");
        // Nodes keep their JSON order, and the list is presized to the array length.
        List nodes = new ArrayList(jsonNodes.length());
        for(int nodeIx = 0; nodeIx < jsonNodes.length(); nodeIx++) {
            nodes.add(RouteNode.fromJson(jsonNodes.getJSONObject(nodeIx)));
        }
        route.nodes = nodes;

        // waypoints is optional. Without the key the field stays null, while an empty array gives
        // an empty list, and equals tells the two apart.
        JSONArray jsonWaypoints = object.optJSONArray("waypoints");
        if(jsonWaypoints != null) {
            List waypoints = new ArrayList(jsonWaypoints.length());
            for(int waypointIx = 0; waypointIx < jsonWaypoints.length(); waypointIx++) {
                waypoints.add(Waypoint.fromJson(jsonWaypoints.getJSONObject(waypointIx)));
            }
            route.waypoints = waypoints;
        }

        return route;
    }

    public double getDistanceSum() {
        return distanceSum;
    }

    public double getDurationSum() {
        return durationSum;
    }

    public Date getEnd() {
        return end;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Double.compare treats two NaN sums as equal and 0.0 as different from -0.0, which matches
     * hashCode hashing the boxed values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Route route = (Route) o;
        return Double.compare(route.distanceSum, distanceSum) == 0 &&
                Double.compare(route.durationSum, durationSum) == 0 &&
                Objects.equals(start, route.start) &&
                Objects.equals(end, route.end) &&
                Objects.equals(nodes, route.nodes) &&
                Objects.equals(waypoints, route.waypoints);
    }

    public List getWaypoints() {
        return waypoints;
    }

    @Override
    public int hashCode() {
        return Objects.hash(distanceSum, durationSum, start, end, nodes, waypoints);
    }
}
