package app.lookup;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.event.data.EventRepository;
import app.wordlist.WordlistEntry;
import de.teldatix.android.eyeguidecf.AssetLoader;

/**
 * Looks up the wordlists that come with the event's downloaded files, and the catalogue's wordlist (the
 * organizers of its events)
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

	/**
	 * The catalogue's wordlist entry of the id, or null
	 */
	public WordlistEntry findEntry(String id) {
		List<JSONObject> entries = EventRepository.getCatalogEntries("wordlist", "id", id);
		return entries.isEmpty() ? null : new WordlistEntry(entries.get(0));
	}

	/**
	 * The wordlist entries that list the event
	 */
	public List findEntries(String eventId) {
		List<WordlistEntry> entries = new ArrayList<>();
		for (JSONObject entry : EventRepository.getCatalogEntries("wordlist", "events", eventId)) {
			entries.add(new WordlistEntry(entry));
		}
		return entries;
	}
}
