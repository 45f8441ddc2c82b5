package app.util;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.event.detail.EventDetailFragment;
import app.matchmaking.CallFragment;
import app.matchmaking.DetailFragment;
import app.matchmaking.MatchmakingPersonDetailFragment;
import app.settings.SettingsFragment;
import app.web.BaseWebFragment;
import app.web.ClickableFragment;
import app.web.EmptyFragment;
import app.web.IntroWebFragment;
import app.web.SearchFragment;
import app.web.SwitchableWebFragment;
import app.web.WebFragment;
import app.web.MapWebFragment;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import matchmaking.ResultFragment;
import reader.ReaderFragment;
import web.ContentFragment;

/**
 * Which page shows which uri. The host of an app uri (egcf://host/...) chooses the page; secondary pages (search,
 * details, results) take the right pane of the dual layout. Other app hosts and web addresses are web pages; uris
 * of other schemes have no page. An event's page shows the catalogue's event (the server host) or the event
 * server's (the lecture host); a matchmaking person's page is the matchmaking host's path "person".
 */
public final class IdUtils {

	private IdUtils() {
	}

	/**
	 * The page for the uri, or null where it has none or a secondary page shows it
	 */
	public static Fragment createFragment(PageDescriptor descriptor) {
		Uri uri = descriptor.getUri();
		if (uri == null || secondaryFor(uri) != null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (!IntentUris.isAppScheme(scheme)) {
			return IntentUris.isHttpScheme(scheme) ? withUri(new WebFragment(), uri) : null;
		}
		String host = uri.getHost() != null ? uri.getHost() : "";
		Fragment fragment;
		if (host.equals(EyeGuideCFApp.getInstance().mapHost)) {
			fragment = new MapWebFragment();
		} else {
			switch (host) {
				case "call":
					fragment = new CallFragment();
					break;
				case "content":
					fragment = new ContentFragment();
					break;
				case "reader":
					fragment = new ReaderFragment();
					break;
				case "intro":
					fragment = new IntroWebFragment();
					break;
				case "start":
					fragment = new ClickableFragment();
					break;
				case "loading":
					fragment = new SwitchableWebFragment();
					break;
				case "menu":
					fragment = new BaseWebFragment();
					break;
				case "empty":
					fragment = new EmptyFragment();
					break;
				case "settings":
					fragment = new SettingsFragment();
					break;
				default:
					fragment = new WebFragment();
			}
		}
		return withUri(fragment, uri);
	}

	/**
	 * The secondary page for the uri, or null where it has none
	 */
	public static Fragment createSecondaryFragment(PageDescriptor descriptor) {
		Uri uri = descriptor != null ? descriptor.getUri() : null;
		Fragment fragment = uri != null ? secondaryFor(uri) : null;
		return fragment != null ? withUri(fragment, uri) : null;
	}

	private static Fragment secondaryFor(Uri uri) {
		if (!IntentUris.isAppScheme(uri.getScheme()) || uri.getHost() == null) {
			return null;
		}
		String host = uri.getHost();
		if (host.equals(EyeGuideCFApp.getInstance().detailHost)) {
			return new DetailFragment();
		}
		if (host.equals(EyeGuideCFApp.getInstance().serverHost) || host.equals(EyeGuideCFApp.getInstance().lectureHost)) {
			return new EventDetailFragment();
		}
		if (host.equals(EyeGuideCFApp.getInstance().matchmakingHost) && "person".equals(IntentUris.getPathKey(uri))) {
			return new MatchmakingPersonDetailFragment();
		}
		switch (host) {
			case "search":
				return new SearchFragment();
			case "result":
				return new ResultFragment();
			default:
				return null;
		}
	}

	/**
	 * The id a detail uri names: its id parameter, else its last path segment
	 */
	public static String getIdFromUri(Uri uri) {
		String id = uri.getQueryParameter("id");
		return id != null ? id : uri.getLastPathSegment();
	}

	private static Fragment withUri(Fragment fragment, Uri uri) {
		Bundle args = new Bundle();
		args.putString("uri", uri.toString());
		fragment.setArguments(args);
		return fragment;
	}
}
