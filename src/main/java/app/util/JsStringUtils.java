package app.util;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.Logger;

/**
 * Helpers for the JavaScript of the web views
 */
public final class JsStringUtils {

	private JsStringUtils() {
	}

	/**
	 * The string that evaluateJavascript reports as a JSON value: null for a missing value or null, the text of a
	 * string literal, and the value's text for anything else
	 */
	public static String parseJsString(String value) {
		if (value == null || value.equals("null")) {
			return null;
		}
		try {
			Object parsed = new JSONArray("[" + value + "]").get(0);
			return parsed == null || parsed == org.json.JSONObject.NULL ? null : parsed.toString();
		} catch (JSONException e) {
			Logger.w("parseJsString", e);
			return null;
		}
	}

	/**
	 * JavaScript runs for pages loaded from a url; html passed as a string shows without it
	 */
	public static void setJavaScriptEnabled(WebView webView, boolean hasUrl) {
		webView.getSettings().setJavaScriptEnabled(hasUrl);
	}
}
