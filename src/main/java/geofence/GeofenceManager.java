/*
 * Holds one shared table of geofence regions, keyed by their definition string and built from the
 * app's geofence config. The single instance is created on the first getInstance call and
 * configured at once. configure empties and refills the table, so calling it again replaces every
 * region. An entry with an actions array becomes a region with one action per element; any other
 * map entry becomes a region whose single action is built from the entry itself. The registrar
 * reads the timeout, in seconds, as its loitering delay.
 */
package geofence;

import util.ConfigMap;

import app.core.Logger;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class GeofenceManager {

	private HashMap geofences;

	private Date eventStart;

	private Date eventEnd;

	private int timeout;

	public HashMap getGeofences() {
		return geofences;
	}
	
	private static GeofenceManager instance;
	
	/**
	 * If configure throws, the exception is only logged and the partly configured instance is kept
	 * and returned, so later calls do not try again.
	 */
	public static synchronized GeofenceManager getInstance() {
		if(instance == null) {
			try {
				instance = new GeofenceManager();
				instance.configure(EyeGuideCFApp.getInstance().getGeofenceConfig());
			} catch(Exception e) {
				Logger.w("GeofenceManager", e);
			}
		}
		return instance;
	}

	public void addGeofence(String key, GeofenceRegion geofence) {
		geofences.put(key, geofence);
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Configures the geofence manager from a map data structure
	 */
	public void configure(ConfigMap config) {
		// The same map object is reused after the first call, so anyone holding the result of
		// getGeofences sees it emptied and refilled.
		if(this.geofences == null) {
			this.geofences = new HashMap();
		} else {
			this.geofences.clear();
		}
		
		// Without a config the table stays empty, while timeout and the event dates keep any
		// earlier values.
		if(config == null) {
			// initializing the geofence without config information
			Logger.v("initializing geofencing without config");
			return;
		}

		timeout = config.getInt("timeout");
		this.eventStart = (Date) config.get("eventStartDate");
		this.eventEnd = (Date) config.get("eventEndDate");

		Map geoMapping = (Map) config.get("mapping");

		if (geoMapping != null) {
			Iterator<Entry> iter = geoMapping.entrySet().iterator();
			while (iter.hasNext()) {
				
				Entry entry = iter.next();
				// The key is the region definition, such as "52.5 13.4 150", which GeofenceRegion
				// parses into latitude, longitude and radius.
				Object[] actions = (Object[]) ((Map) entry.getValue()).get("actions");
				if(actions != null) {
					// multiple actions required
					this.addGeofence((String)entry.getKey(), new GeofenceRegion((String)entry.getKey(), actions));
				} else {
					// single action defined
					if(entry.getValue() instanceof Map) {
						this.addGeofence((String)entry.getKey(), new GeofenceRegion((String)entry.getKey(), (Map)entry.getValue()));
					}
				}
			}
		}
	}
}
