/*
 * Downloads every configured feed and the RSS tab's feed on one background thread. It counts each
 * feed's unread items against the read table, saves each body that parses to the cache directory,
 * and posts the counts to the listeners on the main thread. start prevents overlapping loads.
 * getCachedFeeds and FeedQuery later read the saved copies, and getFeedUrl maps a reported count
 * back to its address.
 */
package manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Logger;
import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import feed.FeedItem;

/**
 * Loads the RSS feeds: the config's rssFeedUrls, and the feed of the RSS tab (an address, or the name of a file
 * in the event's folder); keeps a copy of each and tells the listeners how many items of each are unread
 */
public final class RssFeedManager {
	private static final RssFeedManager INSTANCE = new RssFeedManager();

	/**
	 * A copy-on-write list lets the main-thread report iterate while listeners are added or
	 * removed.
	 */
	private final List<LoadListener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String feedName;
	/**
	 * Written only on the main thread, together with the counts report, so index i here matches
	 * counts[i]; it is empty before the first report.
	 */
	private List<URL> loadedUrls = Collections.emptyList();
	/**
	 * Guarded by this object's lock; start sets it and the background load clears it.
	 */
	private boolean loading;

	private RssFeedManager() {
	}

	public static RssFeedManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The feed of the RSS tab, or null where there is none
	 */
	public synchronized void setFeedName(String name) {
		feedName = name;
	}

	public void addListener(LoadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LoadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Loads the feeds in the background, unless a load is running
	 */
	public synchronized void start() {
		if (loading) {
			return;
		}
		// The list is fixed here, so a later setFeedName does not change a running load.
		List<URL> urls = getFeedUrls();
		if (urls.isEmpty()) {
			return;
		}
		loading = true;
		executor.execute(() -> load(urls));
	}

	/**
	 * The address of the feed at the index of the counts last reported, or null
	 */
	public URL getFeedUrl(int index) {
		List<URL> urls = loadedUrls;
		return index >= 0 && index < urls.size() ? urls.get(index) : null;
	}

	/**
	 * The kept copies of the feeds, of those loaded at least once
	 */
	public List<File> getCachedFeeds() {
		List<File> files = new ArrayList<>();
		// Uses the current addresses, not the last loaded ones, so the copy of a feed that is no
		// longer configured is left out.
		for (URL url : getFeedUrls()) {
			File file = cacheFile(url);
			if (file.isFile()) {
				files.add(file);
			}
		}
		return files;
	}

	private synchronized List<URL> getFeedUrls() {
		List<URL> urls = new ArrayList<>();
		Object configured = EyeGuideCFApp.getInstance().getConfig().get("rssFeedUrls");
		// Only an array is read. An entry that does not parse is skipped, which shifts the indexes
		// of the later feeds.
		if (configured instanceof Object[]) {
			for (Object item : (Object[]) configured) {
				try {
					urls.add(new URL(String.valueOf(item)));
				} catch (MalformedURLException e) {
					Logger.w("invalid feed url " + item, e);
				}
			}
		}
		if (!TextUtils.isEmpty(feedName)) {
			try {
				// A name with "://" is an address; any other name, e.g. "news.xml", becomes a file
				// URL in the asset folder.
				URL url = feedName.contains("://") ? new URL(feedName)
						: AssetLoader.INSTANCE.getFile(feedName).toURI().toURL();
				boolean listed = false;
				// Skips the tab's feed where the config lists the same address, compared as text.
				for (URL other : urls) {
					listed |= other.toString().equals(url.toString());
				}
				if (!listed) {
					urls.add(url);
				}
			} catch (MalformedURLException e) {
				Logger.w("invalid feed " + feedName, e);
			}
		}
		return urls;
	}

	private void load(List<URL> urls) {
		final List<Long> counts = new ArrayList<>();
		for (URL url : urls) {
			try {
				byte[] body = download(url);
				long unread = 0;
				for (FeedItem item : FeedItem.parse(new ByteArrayInputStream(body))) {
					if (!item.isRead()) {
						unread++;
					}
				}
				// The body is kept only after it parsed, so a broken download leaves the previous
				// copy in place.
				keep(url, body);
				counts.add(unread);
			} catch (IOException | XmlPullParserException e) {
				Logger.w("cannot load feed " + url, e);
				// Null keeps the counts aligned with the addresses.
				counts.add(null);
			}
		}
		mainHandler.post(() -> {
			loadedUrls = urls;
			for (LoadListener listener : listeners) {
				listener.onFeedsLoaded(counts);
			}
		});
		synchronized (this) {
			// Cleared after the report is posted; a start before this point returns without
			// loading.
			loading = false;
		}
	}

	private static byte[] download(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// Only HTTP connections have a status, and any code but 200 fails the feed; file
				// URLs are read directly.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " from " + url);
				}
			}
			try (InputStream in = connection.getInputStream()) {
				return AppUtils.readAllBytes(in);
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	private static File cacheFile(URL url) {
		File dir = new File(EyeGuideCFApp.getInstance().getCacheDir(), "feeds");
		// The SHA-256 hex of the address gives each feed a fixed file name.
		return new File(dir, AppUtils.sha256Hex(url.toString()) + ".xml");
	}

	private static void keep(URL url, byte[] body) throws IOException {
		File file = cacheFile(url);
		File dir = file.getParentFile();
		// A failure here throws, so load reports the feed as null even though it was downloaded.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
	}
}
