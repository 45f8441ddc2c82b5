package app.core;

import android.util.Log;

/**
 * The app's log: every message goes to the Android log under one tag
 */
public final class Logger {
	private static final String TAG = "eyeguideCF";

	private Logger() {
	}

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void verbose(String message) {
		Log.v(TAG, message);
	}

	public static void w(String source, Throwable e) {
		Log.w(TAG, source, e);
	}

	public static void warn(String source, Throwable e) {
		Log.w(TAG, source, e);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
