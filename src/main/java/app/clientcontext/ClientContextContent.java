package app.clientcontext;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The client-context page (the configuration's clientContextUrl), which the visitor opts into in the settings
 */
public final class ClientContextContent {
	private final Uri uri;

	private ClientContextContent(Uri uri) {
		this.uri = uri;
	}

	public static ClientContextContent create() {
		return new ClientContextContent(Uri.parse(EyeGuideCFApp.getInstance().getClientContext()));
	}

	public Uri getUri() {
		return uri;
	}
}
