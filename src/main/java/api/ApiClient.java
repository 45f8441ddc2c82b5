package api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import account.MatchmakingAuth;
import app.network.ResponseCallback;
import app.util.HttpUploader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import entity.Person;

/**
 * The matchmaking server (the configuration's matchmakingApiUrl): requests with the visitor's matchmaking token,
 * sent in the background, their answers delivered on the main thread
 */
public final class ApiClient {

	private ApiClient() {
	}

	/**
	 * The address of the server's path, with the token; null where no server is configured
	 */
	static String url(String path) {
		String base = EyeGuideCFApp.getInstance().getString("matchmakingApiUrl");
		if (base == null) {
			return null;
		}
		String token = MatchmakingAuth.getInstance().forId(MatchmakingAuth.getDefaultId()).getToken();
		return Uri.parse(base + path).buildUpon().appendQueryParameter("token", token).build().toString();
	}

	/**
	 * Gets the path, or posts the JSON body to it; with showProgress a progress dialog shows meanwhile
	 */
	static void request(Context context, boolean showProgress, String path, JSONObject body, ResponseCallback callback) {
		Handler main = new Handler(Looper.getMainLooper());
		ProgressDialog progress = showProgress && context != null ? new ProgressDialog(context) : null;
		if (progress != null) {
			progress.show();
		}
		String url = url(path);
		new Thread(() -> {
			StringBuffer answer = new StringBuffer();
			try {
				if (url == null) {
					throw new IOException("matchmakingApiUrl is not configured");
				}
				int status = HttpUploader.send(url, body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null,
						"application/json", answer);
				main.post(() -> {
					if (progress != null) {
						progress.dismiss();
					}
					if (status >= 200 && status < 300) {
						callback.onSuccess(answer.toString());
					} else {
						callback.onError(status, answer.toString());
					}
				});
			} catch (IOException e) {
				main.post(() -> {
					if (progress != null) {
						progress.dismiss();
					}
					callback.onFailure(e);
				});
			}
		}).start();
	}

	/**
	 * The times the person and the visitor are both free, from the visitor's calendar events ({"user1": [{"from":
	 * "yyyy-MM-dd HH:mm", "to": ...}]}); the answer is [{"id", "from", "to"}] in milliseconds
	 */
	public static void findFreeSlots(Context context, Person person, JSONObject events, ResponseCallback callback) {
		request(context, false, "/persons/" + Uri.encode(person.getId()) + "/freeslots", events, callback);
	}
}
