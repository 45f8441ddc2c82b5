package geofence;

import android.content.BroadcastReceiver;

public abstract class GeofenceReceiver extends BroadcastReceiver {
}
