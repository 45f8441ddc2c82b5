package app.prompt;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import util.ConfigMap;

/**
 * When the pages show the configured prompt and the startup message. The prompt comes every promptInterval seconds
 * (configuration; none where it is missing or 0); once promptMaxUnanswered prompts (default 3) closed themselves
 * unanswered, it comes no more.
 */
public final class PromptManager {
	static final String PREF_LAST_PROMPT = "promptLastShown";
	static final String PREF_UNANSWERED = "promptUnanswered";
	static final int DEFAULT_MAX_UNANSWERED = 3;

	private static PromptManager instance;

	private PromptManager() {
	}

	public static synchronized PromptManager getInstance() {
		if (instance == null) {
			instance = new PromptManager();
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());
	}

	private static ConfigMap config() {
		return EyeGuideCFApp.getInstance().getConfig();
	}

	/**
	 * Whether the prompt is to be shown now; the caller shows it, so the interval starts again from now
	 */
	public synchronized boolean isPromptDue() {
		long interval = config().getInt("promptInterval") * DateUtils.SECOND_IN_MILLIS;
		if (interval <= 0) {
			return false;
		}
		int maxUnanswered = config().containsKey("promptMaxUnanswered") ? config().getInt("promptMaxUnanswered")
				: DEFAULT_MAX_UNANSWERED;
		SharedPreferences prefs = prefs();
		if (prefs.getInt(PREF_UNANSWERED, 0) >= maxUnanswered) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (now - prefs.getLong(PREF_LAST_PROMPT, 0) < interval) {
			return false;
		}
		prefs.edit().putLong(PREF_LAST_PROMPT, now).apply();
		return true;
	}

	/**
	 * The prompt closed itself without an answer
	 */
	public synchronized void onPromptTimeout() {
		SharedPreferences prefs = prefs();
		prefs.edit().putInt(PREF_UNANSWERED, prefs.getInt(PREF_UNANSWERED, 0) + 1).apply();
	}

	/**
	 * The message shown when the app starts (configuration key startupMessage), or null
	 */
	public String getStartupMessage() {
		Object message = config().get("startupMessage");
		return message instanceof String && !TextUtils.isEmpty((String) message) ? (String) message : null;
	}
}
