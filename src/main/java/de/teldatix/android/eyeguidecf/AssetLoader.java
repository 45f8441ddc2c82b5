package de.teldatix.android.eyeguidecf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Locale;

/**
 * The folder of the event's downloaded files (images, documents, data), in the app's own storage
 */
public enum AssetLoader {
	INSTANCE;

	/**
	 * The folder, made first when create is set
	 */
	public File getDirectory(boolean create) {
		File dir = new File(EyeGuideCFApp.getInstance().getFilesDir(), "assets");
		if (create && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Makes sure the folder exists
	 */
	public void prepare() {
		getDirectory(true);
	}

	public File getFile(String name) {
		return new File(getDirectory(false), name);
	}

	/**
	 * The files whose names start with the prefix, sorted by name; null where the folder is missing
	 */
	public File[] findFiles(final String prefix) {
		File[] files = getDirectory(false).listFiles((dir, name) -> name.startsWith(prefix));
		if (files != null) {
			java.util.Arrays.sort(files);
		}
		return files;
	}

	/**
	 * The language of the device, which localized files carry as their suffix
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
