package de.teldatix.android.eyeguidecf.content;

import java.io.File;

import de.teldatix.android.eyeguidecf.AssetLoader;
import manager.ServerFlavor;

/**
 * The version of the content a server delivered: the time its newest downloaded file was written, 0 while
 * there is none. Pages kept from an older version are not shown again
 */
public final class VersionProvider {

	private VersionProvider() {
	}

	public static long getVersion(ServerFlavor flavor) {
		switch (flavor) {
			case WEB:
				return newestModification(AssetLoader.INSTANCE.getDirectory(false));
		}
		return 0;
	}

	/**
	 * The latest modification time of the folder and the files right in it
	 */
	private static long newestModification(File dir) {
		long newest = dir.lastModified();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				newest = Math.max(newest, file.lastModified());
			}
		}
		return newest;
	}
}
