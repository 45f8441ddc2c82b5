package app.util;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * What the app needs to know about the device's screen
 */
public final class DeviceInfo {

	/**
	 * The smallest width, in dp, from which a device counts as a tablet
	 */
	private static final int TABLET_MIN_WIDTH_DP = 600;

	private DeviceInfo() {
	}

	/**
	 * The diagonal of the screen in inches
	 */
	public static float getScreenInches() {
		DisplayMetrics metrics = EyeGuideCFApp.getInstance().getResources().getDisplayMetrics();
		double width = metrics.widthPixels / (double) metrics.xdpi;
		double height = metrics.heightPixels / (double) metrics.ydpi;
		return (float) Math.sqrt(width * width + height * height);
	}

	public static boolean isTablet() {
		Configuration config = EyeGuideCFApp.getInstance().getResources().getConfiguration();
		return config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
	 */
	public static int getOrientation() {
		return EyeGuideCFApp.getInstance().getResources().getConfiguration().orientation;
	}
}
