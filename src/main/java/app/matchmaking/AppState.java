/*
 * Keeps the visitor's matchmaking state in one shared instance. refresh starts a background load
 * unless one is already running, using a single-thread executor. load reads the token, fetches the
 * state as JSON with a bearer header, and post hands the result to the main thread. There the new
 * values replace the old ones, the matchmaking badge is rebuilt from the number of open requests,
 * and change and lifecycle listeners learn what differs. The refreshing flag is guarded by the
 * instance lock, while the state fields are written only inside the main-thread runnable.
 */
package app.matchmaking;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import account.MatchmakingAuth;
import app.core.Logger;
import app.util.AppUtils;
import badges.FavoritesRepository;
import badges.FeedCount;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import tabs.TabController;

/**
 * The signed-in visitor's matchmaking state as the server (the config's matchmakingStateUrl) reports it: the
 * own person id, the number of conversations and contacts, and the open contact requests, which the
 * matchmaking tab's badge counts
 */
public final class AppState {
	private static final AppState INSTANCE = new AppState();

	/**
	 * Copy-on-write lists let post iterate safely while a listener is added or removed during a
	 * callback; the add methods skip a listener already present, so none is called twice.
	 */
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
	/**
	 * One worker thread runs loads one after another; the refreshing flag keeps at most one
	 * scheduled at a time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guarded by this object's monitor: set in refresh and cleared in load's finally block, so a
	 * failed load never blocks later refreshes.
	 */
	private boolean refreshing;
	// the last state, changed on the main thread only
	private boolean loaded;
	private int selfId;
	private int channels;
	private int members;
	/**
	 * Ids of the open contact requests; post compares the old set with the new one to find which
	 * came in and which went away.
	 */
	private Set<String> requests = Collections.emptySet();

	private AppState() {
	}

	public static AppState getInstance() {
		return INSTANCE;
	}

	public void addChangeListener(ChangeListener listener) {
		if (!changeListeners.contains(listener)) {
			changeListeners.add(listener);
		}
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	public void addLifecycleListener(LifecycleListener listener) {
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	/**
	 * Asks the server for the state in the background, unless a refresh is running
	 */
	public synchronized void refresh() {
		// The url is read from the configuration on each call, so a missing, non-string or empty
		// value makes refresh return without loading.
		Object url = EyeGuideCFApp.getInstance().getConfig().get("matchmakingStateUrl");
		if (refreshing || !(url instanceof String) || TextUtils.isEmpty((String) url)) {
			return;
		}
		// Set before the task is queued, so a second call made before load starts returns early.
		refreshing = true;
		executor.execute(() -> load((String) url));
	}

	private void load(String url) {
		try {
			// Without a token the visitor counts as signed out: zeros and no requests are posted,
			// which empties the badge and asks for a reload if another person id was loaded
			// before.
			String token = MatchmakingAuth.getInstance().forId(MatchmakingAuth.getDefaultId()).getToken();
			if (TextUtils.isEmpty(token)) {
				post(0, 0, 0, Collections.emptySet(), null, 0, null);
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Authorization", "Bearer " + token);
				int code = connection.getResponseCode();
				// 401 or 403 post the same cleared state, but with intentType login, so lifecycle
				// listeners get onActionRequested with the code and message instead of
				// onSessionUpdated.
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
					post(0, 0, 0, Collections.emptySet(), "login", code, connection.getResponseMessage());
					return;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					// Any other status goes to the catch below and is only logged; the old state
					// stays and no listener hears of it.
					throw new IOException("HTTP " + code + " from " + url);
				}
				JSONObject state;
				try (InputStream in = connection.getInputStream()) {
					state = new JSONObject(new String(AppUtils.readAllBytes(in), StandardCharsets.UTF_8));
				}
				Set<String> ids = new HashSet<>();
				JSONArray list = state.optJSONArray("requests");
				// A missing requests array gives an empty set, and duplicate ids collapse into one
				// entry.
				for (int i = 0; list != null && i < list.length(); i++) {
					ids.add(list.getString(i));
				}
				// selfId is required: without it getInt throws JSONException and nothing is
				// posted; channels and members default to 0.
				post(state.getInt("selfId"), state.optInt("channels"), state.optInt("members"), ids, null, 0, null);
			} finally {
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			Logger.w("matchmaking state refresh failed", e);
		} finally {
			// Taken under the same lock as refresh, which reads the flag from another thread.
			synchronized (this) {
				refreshing = false;
			}
		}
	}

	/**
	 * Takes the new state on the main thread and tells the listeners what changed; an action is asked for where
	 * intentType is set
	 */
	private void post(int newSelfId, int newChannels, int newMembers, Set<String> newRequests,
					  String intentType, int errorCode, String errorText) {
		mainHandler.post(() -> {
			// A reload is asked for only after an earlier post, so the first state never triggers
			// one. Example: loaded with selfId 7, a post with 9 sets both reload and countChanged;
			// a post with 7 changes counts only if channels or members differ.
			boolean reload = loaded && newSelfId != selfId;
			boolean countChanged = newSelfId != selfId || newChannels != channels || newMembers != members;
			Set<String> oldRequests = requests;
			loaded = true;
			selfId = newSelfId;
			channels = newChannels;
			members = newMembers;
			requests = newRequests;

			// The matchmaking badge source is cleared and refilled on every post, with a FeedCount
			// built from the request count and 0, then bound to the matchmaking tab.
			FavoritesRepository badges = FavoritesRepository.getInstance();
			badges.clear(FavoritesRepository.Source.MATCHMAKING);
			badges.add(FavoritesRepository.Source.MATCHMAKING, new FeedCount(newRequests.size(), 0));
			badges.bind(TabController.TabType.MATCHMAKING, FavoritesRepository.Source.MATCHMAKING);

			// Ids in both sets are not reported. Example: old {a, b} and new {b, c} report c
			// ADDED, then a REMOVED.
			for (String id : newRequests) {
				if (!oldRequests.contains(id)) {
					for (ChangeListener listener : changeListeners) {
						listener.onDataChanged(id, ChangeListener.ADDED);
					}
				}
			}
			for (String id : oldRequests) {
				if (!newRequests.contains(id)) {
					for (ChangeListener listener : changeListeners) {
						listener.onDataChanged(id, ChangeListener.REMOVED);
					}
				}
			}
			if (countChanged) {
				for (ChangeListener listener : changeListeners) {
					listener.onCountChanged(newChannels, newMembers, newSelfId);
				}
			}
			if (reload) {
				for (LifecycleListener listener : lifecycleListeners) {
					listener.onReloadRequested();
				}
			}
			// An action request replaces onSessionUpdated for that post; |= still calls every
			// listener, and if none returns true the request is only logged.
			if (intentType != null) {
				boolean handled = false;
				for (LifecycleListener listener : lifecycleListeners) {
					handled |= listener.onActionRequested(intentType, errorCode, errorText);
				}
				if (!handled) {
					Logger.v("matchmaking asks for " + intentType + " (" + errorCode + " " + errorText + ")");
				}
			} else {
				for (LifecycleListener listener : lifecycleListeners) {
					listener.onSessionUpdated();
				}
			}
		});
	}
}
