package app.core;

import android.net.Uri;
import android.util.Log;

import java.util.Locale;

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

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	/**
	 * A debug message of a class, after its name
	 */
	public static void debug(Class<?> source, String message) {
		Log.d(TAG, source.getSimpleName() + ": " + message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void w(String source, Throwable e) {
		Log.w(TAG, source, e);
	}

	public static void warn(String source, Throwable e) {
		Log.w(TAG, source, e);
	}

	public static void logWarning(String message, Throwable e) {
		Log.w(TAG, message, e);
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void logError(Class<?> source, Throwable e) {
		Log.e(TAG, source.getName(), e);
	}

	public static void logError(String message, Throwable e) {
		Log.e(TAG, message, e);
	}

	public static void error(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	/**
	 * A warning about a failure in a class
	 */
	public static void warn(Class<?> source, Throwable e) {
		Log.w(TAG, source.getSimpleName(), e);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logException(Class<?> source, Throwable e) {
		Log.e(TAG, source.getName(), e);
	}

	public static void logException(String message, Throwable e) {
		Log.e(TAG, message, e);
	}

	/**
	 * An unexpected failure the app goes on after; the app has no crash reporter, so it goes to the log as an error
	 */
	public static void reportException(Class<?> source, Throwable e) {
		Log.e(TAG, "unexpected in " + source.getName(), e);
	}

	/**
	 * Logs where the current thread stands
	 */
	public static void logStackTrace() {
		Log.d(TAG, "stack trace", new Throwable());
	}

	/**
	 * Whether the failure comes from the device's web view (missing, being updated or broken), judged by the
	 * classes and messages of the failure and its causes
	 */
	public static boolean isWebViewError(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String text = t.getClass().getName() + " " + t.getMessage();
			if (text.toLowerCase(Locale.ROOT).contains("webview")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Names what sends a report to the maker's servers
	 */
	public static final class Source {
		private Source() {
		}

		/**
		 * The name of one report of the kind (as "feedback"): the kind, the platform and the time, ready for a url
		 */
		public static String format(String kind) {
			return Uri.encode(kind + "_android_" + System.currentTimeMillis());
		}
	}
}
