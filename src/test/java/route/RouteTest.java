package route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	private static final String ROUTE = "{distanceSumM: 1250.5, durationSumMin: 42, start: '2026-03-02T08:00:00Z',"
			+ " end: '2026-03-02T09:00:00Z',"
			+ " nodes: [{id: 'n1', duration: 5, earliestArrivalTime: '2026-03-02T08:10:00Z'}, {id: 'n2', distance: 300}],"
			+ " waypoints: [{id: 'w1', entity_id: 'booth-7', type: 'poi', distance: 120, duration: 3,"
			+ " earliestArrivalTime: '2026-03-02T08:10:00Z', latestArrivalTime: '2026-03-02T08:20:00Z', location: 'Hall 2'}]}";

	@Test
	public void routeReadsItsNodesAndWaypoints() throws Exception {
		Route route = Route.fromJson(new JSONObject(ROUTE));

		assertEquals(1250.5, route.getDistanceSum(), 0);
		assertEquals(42, route.getDurationSum(), 0);
		assertEquals(AppUtils.parseIsoDate("2026-03-02T08:00:00Z"), route.getStart());
		assertEquals(Route.fromJson(new JSONObject(ROUTE)), route);
		Waypoint waypoint = (Waypoint) route.getWaypoints().get(0);
		assertEquals("booth-7", waypoint.getEntityId());
		assertEquals(Waypoint.WaypointType.POI, waypoint.getType());
		assertEquals("Hall 2", waypoint.getLocation());
		assertEquals("2026-03-02T08:15:00Z", AppUtils.formatIso8601Utc(waypoint.getMidpoint()));
	}

	@Test
	public void routeWithoutWaypointsAndWaypointWithoutTimes() throws Exception {
		Route route = Route.fromJson(new JSONObject("{distanceSumM: 0, durationSumMin: 0, start: '2026-03-02T08:00:00Z',"
				+ " end: '2026-03-02T09:00:00Z', nodes: []}"));
		assertNull(route.getWaypoints());

		Waypoint waypoint = Waypoint.fromJson(new JSONObject("{id: 'w2', entity_id: 'exit', type: 'teleport'}"));
		assertNull(waypoint.getType());
		assertNull(waypoint.getEarliestArrival());
		assertEquals(-1, waypoint.getDuration());
		assertNotEquals(waypoint, Waypoint.fromJson(new JSONObject("{id: 'w2', entity_id: 'exit', type: 'teleport', directionDetail: 'left'}")));
	}

	@Test
	public void activityAndTimeWindowWriteUtcTimes() throws Exception {
		Date begin = AppUtils.parseIsoDate("2026-03-02T08:00:00Z");
		Date end = AppUtils.parseIsoDate("2026-03-02T08:30:00Z");
		Activity activity = new Activity("booth-7", Waypoint.WaypointType.TALK, "Stage A");
		activity.setBegin(begin);
		activity.setEnd(end);
		activity.setDurationMin(30);

		JSONObject json = activity.toJson();
		assertEquals("Stage A", json.getString("location"));
		assertEquals("2026-03-02T08:00:00Z", json.getString("begin"));
		assertEquals(30, json.getInt("durationMin"));
		assertNull(json.opt("importance"));
		assertEquals("2026-03-02T08:30:00Z", new TimeWindow(begin, end).toJson().getString("end"));
	}

	@Test
	public void notesJoinWarningsAndErrorsByLine() {
		RouteNotes notes = new RouteNotes();
		assertEquals("", notes.getErrors());
		notes.addWarning("late");
		notes.addWarning("crowded");
		notes.addError("closed");
		assertEquals("late\u2028crowded", notes.getWarnings());
		assertEquals("closed", notes.getErrors());
	}

	@Test
	public void typesAreReadIgnoringCase() {
		assertEquals(JobStatus.IN_PROGRESS, JobStatus.fromString("in_progress"));
		assertEquals(ViolationType.TIME_WINDOW_OVERLAP, ViolationType.fromString("Time_Window_Overlap"));
		assertEquals(Waypoint.WaypointType.FINISH, Waypoint.WaypointType.fromString("FINISH"));
		assertNull(JobStatus.fromString("paused"));
		assertNull(ViolationType.fromString(null));
	}
}
