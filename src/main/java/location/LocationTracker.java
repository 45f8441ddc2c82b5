/*
 * Registers with the LocationManager for every provider that is enabled when start is called, and
 * forwards each fix and the start and stop events to one optional listener. Call start before
 * stop, since stop reports the providers recorded by the last start.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Follows the device's position through every enabled location provider
 */
public class LocationTracker implements android.location.LocationListener {

	public interface LocationListener {
		void onStarted(List providers);

		void onStopped(List providers);

		void onLocation(Location location);
	}

	private final LocationManager manager;
	private List<String> providers;
	private LocationListener listener;

	public LocationTracker(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setListener(LocationListener listener) {
		this.listener = listener;
	}

	/**
	 * Asks each enabled provider for updates; throws SecurityException without the location permission
	 */
	public void start() {
		providers = manager.getProviders(true);
		for (String provider : providers) {
			// Zero interval and zero distance ask for every fix; the callbacks run on the main
			// looper, whatever thread called start.
			manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		if (listener != null) {
			listener.onStarted(providers);
		}
	}

	public void stop() {
		// Removes this listener from all providers at once.
		manager.removeUpdates(this);
		if (listener != null) {
			listener.onStopped(providers);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (listener != null) {
			listener.onLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
