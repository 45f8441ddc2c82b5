package app.util;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import api.SessionManager;
import app.core.Logger;
import app.network.ResponseCallback;
import de.teldatix.android.eyeguidecf.R;

/**
 * Shows what went wrong with a request to the matchmaking server: its errors ({"error": code}), failures and
 * ended sessions
 */
public final class ErrorHandler {

	private ErrorHandler() {
	}

	/**
	 * Shows the error the answer names, if it names one ({"error": "person_not_found"}); whether it did
	 */
	public static boolean handleError(JSONObject answer, Context context) {
		String error = answer.optString("error", null);
		if (error == null) {
			return false;
		}
		Logger.warn("matchmaking error: " + error);
		switch (error) {
			case "person_not_found":
				showMessage(context, R.string.mm_msg_person_not_found);
				break;
			case "old_request":
				showMessage(context, R.string.mm_msg_old_request);
				break;
			default:
				showError(context);
		}
		return true;
	}

	/**
	 * The request failed: a general message
	 */
	public static void showError(Context context) {
		showMessage(context, R.string.mm_msg_error);
	}

	public static void showMessage(Context context, int messageRes) {
		if (context != null) {
			Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The server no longer knows the session: the profile is loaded anew next time
	 */
	public static void resetSession() {
		SessionManager.reset();
	}

	/**
	 * What a JSON answer without error is given to
	 */
	public interface JsonListener {
		void onAnswer(JSONObject answer);
	}

	/**
	 * Gives the listener the JSON answer, unless it names an error; shows errors and failures (a request that is
	 * gone, 410, as no longer valid), and resets the session where the server refuses it (403)
	 */
	public static class JsonCallback implements ResponseCallback {
		private final Context context;
		private final JsonListener listener;

		public JsonCallback(Context context, JsonListener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void onSuccess(String response) {
			try {
				JSONObject answer = new JSONObject(response);
				if (!handleError(answer, context)) {
					listener.onAnswer(answer);
				}
			} catch (JSONException e) {
				Logger.w("not a JSON answer", e);
				showError(context);
			}
		}

		@Override
		public void onFailure(Exception e) {
			Logger.w("matchmaking request failed", e);
			showError(context);
		}

		@Override
		public void onError(int code, String error) {
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				resetSession();
			}
			if (code == HttpURLConnection.HTTP_GONE) {
				showMessage(context, R.string.mm_msg_old_request);
			} else {
				showError(context);
			}
		}
	}
}
