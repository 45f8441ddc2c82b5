package de.teldatix.android.eyeguidecf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.core.Logger;
import app.util.AppUtils;

/**
 * The folder of the event's downloaded files (images, documents, data), in the app's own storage. An asset is
 * the downloaded file of its name where there is one, else the file of the name the app ships (src/main/assets).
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

	/**
	 * The path, as a file url takes it after "file://", of an asset: its downloaded file, else the shipped asset
	 * (under /android_asset/, which web views read from the app)
	 */
	public String resolveAssetPath(String path) {
		String name = relativePath(path);
		File file = downloaded(name);
		return file != null && file.isFile() ? file.getAbsolutePath() : "/android_asset/" + name;
	}

	/**
	 * The path, as a file url takes it after "file://", of a downloaded file; the folder's own path for a path
	 * that leads out of the folder
	 */
	public String resolveFilePath(String path) {
		File file = downloaded(relativePath(path));
		return (file != null ? file : getDirectory(false)).getAbsolutePath();
	}

	/**
	 * The text (UTF-8) of an asset, downloaded or shipped, or null where there is none
	 */
	public String getAssetText(String path) {
		String name = relativePath(path);
		File file = downloaded(name);
		try (InputStream in = file != null && file.isFile() ? new FileInputStream(file)
				: EyeGuideCFApp.getInstance().getAssets().open(name)) {
			return new String(AppUtils.readAllBytes(in), StandardCharsets.UTF_8);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			Logger.w("cannot read asset " + name, e);
			return null;
		}
	}

	/**
	 * The downloaded file of the name, or null where there is none
	 */
	public File getAssetFile(String path) {
		File file = downloaded(relativePath(path));
		return file != null && file.isFile() ? file : null;
	}

	/**
	 * The downloaded image of the name as an icon, or null
	 */
	public Drawable getIcon(String path) {
		File file = getAssetFile(path);
		return file != null ? Drawable.createFromPath(file.getAbsolutePath()) : null;
	}

	/**
	 * The path without its leading slashes; "" for none
	 */
	private static String relativePath(String path) {
		return path == null ? "" : path.replaceFirst("^/+", "");
	}

	/**
	 * The file of the name in the folder, or null where the name leads out of it
	 */
	private File downloaded(String name) {
		File dir = getDirectory(false);
		File file = new File(dir, name);
		try {
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
