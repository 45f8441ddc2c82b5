package manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

/**
 * Shows the app's notifications; a tap opens their uri in the app
 */
public final class PushNotifier {

	private PushNotifier() {
	}

	/**
	 * Posts a notification on the channel of its kind; extras go with the intent that opens the uri,
	 * and an id of 0 gives each notification an id of its own
	 */
	public static void show(String title, String sender, String text, Uri uri, Bundle extras, String channel, int id) {
		Context context = EyeGuideCFApp.getInstance();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channel);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title != null ? title : context.getString(R.string.app_name))
				.setContentText(text)
				.setSubText(sender)
				.setAutoCancel(true);
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (extras != null) {
				intent.putExtras(extras);
			}
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(id != 0 ? id : (int) System.currentTimeMillis(), builder.build());
	}
}
