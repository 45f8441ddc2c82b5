package app.lookup;

import java.io.File;

import de.teldatix.android.eyeguidecf.AssetLoader;

/**
 * Looks up the wordlists that come with the event's downloaded files
 */
public enum WordlistChecker {
	INSTANCE;

	/**
	 * Whether the wordlist of that name has been downloaded
	 */
	public boolean isAvailable(String name) {
		File[] files = AssetLoader.INSTANCE.findFiles(name);
		return files != null && files.length > 0;
	}
}
