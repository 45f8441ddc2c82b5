package widgets;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the app's toasts
 */
public final class Toaster {

	private Toaster() {
	}

	/**
	 * A toast on the application's context, so that it outlives the screen that makes it
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context.getApplicationContext(), text, duration);
	}
}
