package app.link;

import android.net.Uri;

/**
 * A link to open outside the app (in a browser)
 */
public final class Target {
	private final Uri uri;

	public Target(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
