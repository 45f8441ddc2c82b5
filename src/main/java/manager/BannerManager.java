package manager;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

import app.core.Logger;
import app.util.AppUtils;
import app.util.DataStore;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.views.BannerView;

/**
 * Shows the pages' banners in the main window's bottom banner view and finds the files of banners, splash screens
 * and kiosk ads among the downloaded assets. A banner is named by the ids of its images, separated by '|'; its
 * destinations and titles are listed the same way.
 */
public class BannerManager {

	/**
	 * The window that shows the banner view
	 */
	public interface BannerListener {
		/**
		 * Opens the destination of a clicked banner image
		 */
		void openLink(String title, String url);

		/**
		 * Whether a splash screen covers the window now
		 */
		boolean isSplashVisible();
	}

	/**
	 * A banner's ids, with one destination and one title (or null) for each image
	 */
	public static class BannerConfig {
		public final String id;
		public final String[] destinations;
		public final String[] titles;

		public BannerConfig(String id, String destinations, String titles) {
			this.id = id;
			int count = TextUtils.isEmpty(id) ? 0 : split(id).length;
			this.destinations = spread(destinations, count);
			this.titles = titles != null ? spread(titles, count) : null;
		}

		private static String[] spread(String list, int count) {
			String[] values = new String[count];
			if (!TextUtils.isEmpty(list)) {
				String[] parts = split(list);
				System.arraycopy(parts, 0, values, 0, Math.min(parts.length, count));
			}
			return values;
		}
	}

	private static BannerManager instance;

	private WeakReference<BannerView> viewRef = new WeakReference<>(null);
	private WeakReference<BannerListener> listenerRef = new WeakReference<>(null);
	/**
	 * The banner whose images the view holds
	 */
	private BannerConfig current;
	/**
	 * A splash screen that could not be shown yet, and the one last handed out by getPendingUrl
	 */
	private String pendingSplash;
	private String pendingSource;

	private BannerManager() {
	}

	public static synchronized BannerManager getInstance() {
		if (instance == null) {
			instance = new BannerManager();
		}
		return instance;
	}

	static String[] split(String list) {
		return list.split("\\|", -1);
	}

	/**
	 * Makes view the bottom banner view of the listener's window
	 */
	public void bindView(BannerView view, BannerListener listener) {
		viewRef = new WeakReference<>(view);
		listenerRef = new WeakReference<>(listener);
		current = null;
		if (view != null) {
			view.setOnClickListener(v -> onBannerClick());
		}
	}

	/**
	 * Shows a banner in the bound view.
	 *
	 * @param visible whether the banner is on screen already; otherwise the view fades in
	 * @param loaded  whether the view may keep the images it holds when they are this banner's; otherwise they are
	 *                read again
	 */
	public void show(String id, String destinations, String titles, boolean visible, boolean loaded) {
		BannerView view = viewRef.get();
		if (view == null) {
			return;
		}
		if (TextUtils.isEmpty(id)) {
			current = null;
			view.setVisibility(View.GONE);
			return;
		}
		if (!(loaded && isLoaded(id)) && !view.loadImages(getFiles(id), 0)) {
			Logger.v("no images for banner " + id);
			current = null;
			view.setVisibility(View.GONE);
			return;
		}
		current = new BannerConfig(id, destinations, titles);
		if (!visible || view.getVisibility() != View.VISIBLE) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1f).setDuration(300);
		}
	}

	/**
	 * Whether the bound view holds the images of banner id
	 */
	public boolean isLoaded(String id) {
		BannerView view = viewRef.get();
		return view != null && view.isLoaded() && current != null && TextUtils.equals(current.id, id);
	}

	/**
	 * Whether the bound view shows banner id on screen
	 */
	public boolean isVisible(String id) {
		BannerView view = viewRef.get();
		return isLoaded(id) && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * The image files of banner id, one for each of its ids, in order; a file that is not downloaded yet is
	 * given as the file it will be
	 */
	public File[] getFiles(String id) {
		if (TextUtils.isEmpty(id)) {
			return new File[0];
		}
		String[] ids = split(id);
		File[] files = new File[ids.length];
		for (int i = 0; i < ids.length; i++) {
			File file = AssetLoader.INSTANCE.getFile(ids[i]);
			if (!file.isFile() && !ids[i].isEmpty()) {
				File found = AppUtils.findLocalizedFile(ids[i], false);
				if (found != null) {
					file = found;
				}
			}
			files[i] = file;
		}
		return files;
	}

	/**
	 * The url of an asset page (a kiosk ad), in the device's language where there is one; null where it is missing
	 */
	public String getAssetPath(String name) {
		File file = findAsset(name);
		return file != null ? Uri.fromFile(file).toString() : null;
	}

	/**
	 * The url of a splash screen's asset page. Where the page is not downloaded yet or another splash covers the
	 * window, the splash is kept pending (see getPendingUrl) and null is returned.
	 */
	public String getSplashPath(String name) {
		File file = findAsset(name);
		if (file == null || splashVisible()) {
			Logger.v("splash pending: " + name);
			pendingSplash = name;
			return null;
		}
		return Uri.fromFile(file).toString();
	}

	/**
	 * The url of the pending splash screen once it can be shown; it is then no longer pending, and
	 * getPendingSource names it
	 */
	public String getPendingUrl() {
		if (pendingSplash == null || splashVisible()) {
			return null;
		}
		File file = findAsset(pendingSplash);
		if (file == null) {
			return null;
		}
		pendingSource = pendingSplash;
		pendingSplash = null;
		return Uri.fromFile(file).toString();
	}

	/**
	 * The name of the splash screen last handed out by getPendingUrl; given once
	 */
	public String getPendingSource() {
		String source = pendingSource;
		pendingSource = null;
		return source;
	}

	private boolean splashVisible() {
		BannerListener listener = listenerRef.get();
		return listener != null && listener.isSplashVisible();
	}

	private static File findAsset(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		File file = AppUtils.findLocalizedFile(name, true);
		if (file == null) {
			file = AssetLoader.INSTANCE.getFile(name);
		}
		return file.isFile() ? file : null;
	}

	private void onBannerClick() {
		BannerView view = viewRef.get();
		BannerConfig config = current;
		BannerListener listener = listenerRef.get();
		if (view == null || config == null || listener == null) {
			return;
		}
		int index = view.getCurrentIndex();
		if (index < 0 || index >= config.destinations.length || TextUtils.isEmpty(config.destinations[index])) {
			return;
		}
		String destination = config.destinations[index];
		try {
			DataStore.getInstance().recordBannerClick(destination, config.id);
		} catch (Exception e) {
			Logger.logException(e);
		}
		listener.openLink(config.titles != null ? config.titles[index] : null, destination);
	}
}
