package geofence;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import content.ScheduledContent;
import manager.PushNotifier;

/**
 * An action defines what should happen if a certain geofence is reached
 */
public class GeofenceAction extends ScheduledContent {
	/**
	 * Whether to trigger the action when entering or exiting a region
	 */
	TriggerType trigger;
	/**
	 * The id given in the configuration
	 */
	private String actionId;
	/**
	 * The sender given in the configuration
	 */
	private String sender;
	/**
	 * Whether to announce the action only once
	 */
	private boolean once;
	/**
	 * The delay before the action is triggered
	 */
	private int triggerDelay;

	public enum TriggerType {
		ActionTriggerEnter,
		ActionTriggerExit,
		ActionTriggerBoth
	}

	public GeofenceAction(Map config) {
		super();
		this.title = (String)config.get("title");
		this.text = (String)config.get("text");
		if (config.containsKey("once"))
			this.once = (Boolean)config.get("once");
		if (config.containsKey("triggerDelay"))
			this.triggerDelay = (Integer)config.get("triggerDelay");
		this.trigger = TriggerType.ActionTriggerEnter;
		if (config.containsKey("triggerType")) {
			switch ((String)config.get("triggerType")) {
				case "both":
					this.trigger = TriggerType.ActionTriggerBoth;
					break;
				case "exit":
					this.trigger = TriggerType.ActionTriggerExit;
					break;
				case "enter":
					// already set
					break;
			}
		}
		if (config.containsKey("start"))
			this.start = (Date)config.get("start");
		if (config.containsKey("end"))
			this.end = (Date)config.get("end");
		
		Object[] startArray = (Object[])config.get("startArray");
		if(startArray != null) {
			this.startArray = Arrays.asList(startArray).toArray(new Date[startArray.length]);
		} else {
			this.startArray = null;
		}
		
		Object[] endArray = (Object[])config.get("endArray");
		if(endArray != null) {
			this.endArray = Arrays.asList(endArray).toArray(new Date[endArray.length]);
		} else {
			this.endArray = null;
		}
		
		if (config.containsKey("url"))
			url = Uri.parse((String)config.get("url"));
		actionId = (String)config.get("id");
		interests = (String[])config.get("interests");
		sender = (String)config.get("sender");
	}

	/**
	 * Announces the action as a notification that opens its url, when the transition triggers it and its schedule
	 * includes now; an action marked once is announced only the first time
	 */
	void fire(SharedPreferences announced, int transition, Date now) {
		boolean triggered = trigger == TriggerType.ActionTriggerBoth
				|| trigger == (transition == Geofence.GEOFENCE_TRANSITION_EXIT ? TriggerType.ActionTriggerExit : TriggerType.ActionTriggerEnter);
		String key = actionId != null ? actionId : title;
		if (!triggered || !isScheduledAt(now) || (once && announced.getBoolean(key, false))) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putString("geofenceActionId", actionId);
		PushNotifier.show(title, sender, text, url, extras, "geofence", 0);
		announced.edit().putBoolean(key, true).apply();
	}

	/**
	 * The title
	 */
	private String title;

	/**
	 * The text of the action
	 */
	private String text;

	/**
	 * The URL given for the action
	 */
	private Uri url;
}
