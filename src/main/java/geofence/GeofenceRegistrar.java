/*
 * Registers every region held by the geofence manager with the Play services geofencing client,
 * with a pending intent that delivers enter and exit transitions to GeofenceReceiver. start must
 * be called first: it stores the context and client the other methods use, and it does nothing
 * when the geofence config is null or empty. Registration needs the fine location permission and
 * at least one region. When the add task completes, a location tracker is started and stops itself
 * on its first fix.
 */
package geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.core.Logger;
import location.LocationTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Registers the configured geofences with the location services
 */
public class GeofenceRegistrar implements OnCompleteListener {
	private Context context;
	private GeofencingClient client;
	private PendingIntent pendingIntent;

	/**
	 * Builds a new geofence for the given region
	 */
	private Geofence buildGeofence(GeofenceRegion region) {
		// The request id is the definition string, the same key GeofenceReceiver uses to find the
		// region again. A timeout of 30 seconds gives a loitering delay of 30000 ms.
		Geofence.Builder builder = new Geofence.Builder();
		return builder
				// the region definition is the request id
				.setRequestId(region.getDefinition())
				// the geofence is circular
				.setCircularRegion(region.getLatitude(), region.getLongitude(), region.getRadius())
				// never expires
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				// the configured timeout in seconds
				.setLoiteringDelay(GeofenceManager.getInstance().getTimeout() * 1000)
				// the notification responsiveness is one minute
				.setNotificationResponsiveness(60_000)
				// we are interested in entering or exiting
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				// all done
				.build();
	}

	private PendingIntent getPendingIntent() {
		// The pending intent is built once per registrar and reused for later registrations.
		if(this.pendingIntent != null) {
			return this.pendingIntent;
		}

		Intent intent = new Intent(context, GeofenceReceiver.class);
		// From Android 12 on, a pending intent must state its mutability. Marking it mutable lets
		// the system add the event extras that GeofencingEvent.fromIntent reads. Before Android 12
		// no extra flag is passed.
		int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		this.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);
		return pendingIntent;
	}

	/**
	 * Creates a registration request from the geofences defined for the current event,
	 * or null if there are none
	 */
	private GeofencingRequest buildRequest() {
		List geofences = new ArrayList();
		// Each entry of the manager's table becomes one geofence, in the map's iteration order.
		Iterator<Entry<String, GeofenceRegion>> iter = GeofenceManager.getInstance().getGeofences().entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, GeofenceRegion> entry = iter.next();
			geofences.add(buildGeofence(entry.getValue()));
		}
		// An empty table yields null instead of a request, and registerGeofences then skips
		// registration.
		if (geofences.isEmpty()) {
			return null;
		}
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		return builder
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences)
				.build();
	}

	private void registerGeofences() {
		// Without the fine location permission nothing is registered and nothing is reported.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			GeofencingRequest request = buildRequest();
			if (request != null) {
				Task<Void> task = client.addGeofences(request, getPendingIntent());
				// This registrar is the listener, so onComplete runs whether adding succeeded or
				// failed.
				task.addOnCompleteListener(this);
			}
		}
	}

	/**
	 * Tries to get location updates
	 */
	private void requestLocation() {
		try {
			// Any exception from creating or starting the tracker is swallowed, so registration is
			// unaffected. The listener is attached after start, and the first location it receives
			// stops the tracker.
			final LocationTracker tracker = new LocationTracker(context);
			tracker.start();
			tracker.setListener(new LocationTracker.LocationListener() {
				@Override
				public void onStarted(List providers) {
				}
				
				@Override
				public void onStopped(List providers) {
				}
				
				@Override
				public void onLocation(Location location) {
					stopLocationUpdates(tracker);
				}
			});
		}
		catch (Exception e) {
		}
	}

	private void stopLocationUpdates(LocationTracker tracker) {
		if (tracker != null) {
			try {
				tracker.stop();
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public void onComplete(Task task) {
		// The task's result is not checked, so this is logged even when adding failed.
		Logger.v("Geofences added");
		requestLocation();
	}

	public void start(Context context) {
		if (EyeGuideCFApp.getInstance().getGeofenceConfig() == null || EyeGuideCFApp.getInstance().getGeofenceConfig().isEmpty()) {
			return;
		}
		this.context = context;

		client = LocationServices.getGeofencingClient(context);
		registerGeofences();
	}
}
