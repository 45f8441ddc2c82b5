package route;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Defines activities for a certain entity
 */
public class Activity {

	public Activity(final String entityId, Waypoint.WaypointType type, String description) {
		this.description = description;
		this.entityId = entityId;
		this.type = type;
		begin = null;
		end = null;
	}


	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		if(description != null) {
			object.put("location", description);
		}
		object.put("type", type);
		object.put("entity_id", entityId);
		if(durationMin > 0) {
			object.put("durationMin", durationMin);
		}
		if(begin != null) {
			object.put("begin", AppUtils.formatIso8601Utc(begin));
		}
		if(end != null) {
			object.put("end", AppUtils.formatIso8601Utc(end));
		}
		if(importance > 0) {
			object.put("importance", importance);
		}
		return object;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public void setDurationMin(int durationMin) {
		this.durationMin = durationMin;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	/**
	 * Written as the location of this activity
	 */
	private String description;

	/**
	 * The type of activity that should be executed here. Activities are from a pre-defined set
	 */
	private Waypoint.WaypointType type;

	/**
	 * The entity at which this activity is conducted
	 */
	private final String entityId;

	/**
	 * The expected duration in minutes
	 */
	private int durationMin;

	/**
	 * The rough begin time of the activity
	 */
	private Date begin;

	/**
	 * The rough end time of the activity
	 */
	private Date end;

	/**
	 * The importance of the activity
	 */
	private int importance;
}
