/*
 * Immutable pair of begin and end dates. toJson writes them to a JSON object as ISO 8601 UTC
 * strings under the keys begin and end.
 */
package route;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class TimeWindow {
    private final Date begin;
    private final Date end;

    public TimeWindow(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * Returns the time window as JSON
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("begin", AppUtils.formatIso8601Utc(begin));
        object.put("end", AppUtils.formatIso8601Utc(end));
        return object;
    }
}
