package app.util;

import android.content.Context;

import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * Shortcuts of the app's pages on the home screen
 */
public final class ShortcutSupport {

	private ShortcutSupport() {
	}

	/**
	 * Whether the launcher takes pinned shortcuts
	 */
	public static boolean isAvailable(Context context) {
		return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
	}
}
