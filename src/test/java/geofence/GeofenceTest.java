package geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.MainWindowTest;
import util.ConfigMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void managerReadsTheShippedConfig() {
		GeofenceManager manager = GeofenceManager.getInstance();
		assertEquals(30, manager.getTimeout());
		assertEquals(2, manager.getGeofences().size());
		GeofenceRegion hall = (GeofenceRegion) manager.getGeofences().get("52.5200 13.4050 150");
		assertEquals(52.52, hall.getLatitude(), 1e-9);
		assertEquals(150, hall.getRadius());
		assertEquals(2, hall.getActions().size());
		assertEquals(1, ((GeofenceRegion) manager.getGeofences().get("52.5163 13.3777 200")).getActions().size());
	}

	@Test
	public void theMainWindowRegistersTheGeofencesWithTheLocationPermission() {
		MainWindowTest.launch(null);
		assertNull(receiverIntent());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainWindowTest.launch(null, () -> EyeGuideCFApp.getInstance().getConfig().remove("geofences"));
		assertNull(receiverIntent());

		MainWindowTest.launch(null);
		assertNotNull(receiverIntent());
	}

	@Test
	public void registrarAsksForOneFixOnceRegistered() throws InterruptedException {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		new GeofenceRegistrar().start(app);
		// the location services answer on their own thread; here they are missing and the request fails
		for (int i = 0; i < 50 && shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5163);
		fix.setLongitude(13.3777);
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	private PendingIntent receiverIntent() {
		return PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
	}

	@Test
	public void enteringAnnouncesTheActionOnce() {
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "52.5163 13.3777 200");
		List<android.app.Notification> shown = notifications();
		assertEquals(1, shown.size());
		Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("egcf://page/halls", opened.getDataString());
		assertEquals("entrance-welcome", opened.getStringExtra("geofenceActionId"));

		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "52.5163 13.3777 200");
		assertEquals(1, notifications().size());
	}

	@Test
	public void actionsFireOnTheirTransitionWithinTheirSchedule() {
		// the program action is for entering, and its schedule ended before now
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "52.5200 13.4050 150");
		assertTrue(notifications().isEmpty());

		transition(Geofence.GEOFENCE_TRANSITION_EXIT, "52.5200 13.4050 150");
		assertEquals(1, notifications().size());
		assertEquals("See you", notifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void scheduleArraysGiveThePeriods() {
		long now = System.currentTimeMillis();
		ConfigMap mapping = new ConfigMap();
		// now lies in the second period of the first region's action, between the periods of the second's
		mapping.put("52.1 13.1 100", periodsAction("now", new Date(now - 7200_000), new Date(now - 3600_000),
				new Date(now - 60_000), new Date(now + 60_000)));
		mapping.put("52.2 13.2 100", periodsAction("between", new Date(now - 7200_000), new Date(now - 3600_000),
				new Date(now + 3600_000), new Date(now + 7200_000)));
		ConfigMap config = new ConfigMap();
		config.put("mapping", mapping);
		GeofenceManager.getInstance().configure(config);
		try {
			transition(Geofence.GEOFENCE_TRANSITION_ENTER, "52.2 13.2 100");
			assertTrue(notifications().isEmpty());
			transition(Geofence.GEOFENCE_TRANSITION_ENTER, "52.1 13.1 100");
			assertEquals("now", notifications().get(0).extras.getString("android.title"));
		} finally {
			GeofenceManager.getInstance().configure(EyeGuideCFApp.getInstance().getGeofenceConfig());
		}
	}

	private static ConfigMap periodsAction(String title, Date start1, Date end1, Date start2, Date end2) {
		ConfigMap action = new ConfigMap();
		action.put("id", title);
		action.put("title", title);
		action.put("text", title);
		action.put("startArray", new Object[]{start1, start2});
		action.put("endArray", new Object[]{end1, end2});
		return action;
	}

	private List<android.app.Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Sends the receiver a transition as the location services deliver it
	 */
	private void transition(int transition, String requestId) {
		Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(52.5, 13.4, 100)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
		Parcel parcel = Parcel.obtain();
		((Parcelable) geofence).writeToParcel(parcel, 0);
		ArrayList<byte[]> list = new ArrayList<>();
		list.add(parcel.marshall());
		parcel.recycle();
		Intent intent = new Intent(app, GeofenceReceiver.class)
				.putExtra("com.google.android.location.intent.extra.transition", transition)
				.putExtra("com.google.android.location.intent.extra.geofence_list", list);
		new GeofenceReceiver().onReceive(app, intent);
	}
}
