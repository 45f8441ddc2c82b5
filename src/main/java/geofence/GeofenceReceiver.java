/*
 * Turns a geofencing broadcast into action notifications. Each triggering geofence's request id is
 * looked up in the manager's region table, and every action of a region that is found is asked to
 * fire with the event's transition.
 */
package geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;

/**
 * Receives the location services' geofence transitions and fires the actions of the regions they name
 */
public class GeofenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
			return;
		}
		// These preferences record which actions were announced, so once-only actions stay silent
		// across broadcasts. One timestamp is shared by all actions of the event.
		SharedPreferences announced = context.getSharedPreferences("geofenceActions", Context.MODE_PRIVATE);
		Date now = new Date();
		for (Geofence geofence : event.getTriggeringGeofences()) {
			// Request ids are the region definitions set by the registrar; an id missing from the
			// current table is skipped.
			GeofenceRegion region = (GeofenceRegion) GeofenceManager.getInstance().getGeofences().get(geofence.getRequestId());
			if (region != null) {
				for (Object action : region.getActions()) {
					((GeofenceAction) action).fire(announced, event.getGeofenceTransition(), now);
				}
			}
		}
	}
}
