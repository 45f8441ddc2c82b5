package app.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.Logger;
import app.link.Target;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import entity.Person;

/**
 * The app's uris (egcf://host/path?query): their schemes, building them and reading them. The hosts come from
 * EyeGuideCFApp, the addresses of the maker's servers from the configuration.
 */
public final class IntentUris {

	/**
	 * The scheme of the app's own uris
	 */
	private static final String APP_SCHEME = "egcf";

	/**
	 * The page of the home uri among the pages of EyeGuideCFApp.pageHost
	 */
	private static final String HOME_PAGE = "ihome.html";

	/**
	 * The query parameter of a map uri that carries its hints, joined by HINT_SEPARATOR
	 */
	private static final String MAP_HINTS = "map_hints";
	private static final String HINT_SEPARATOR = ",";

	private static final String BROWSER_PACKAGE = "com.android.chrome";
	private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

	private IntentUris() {
	}

	private static EyeGuideCFApp app() {
		return EyeGuideCFApp.getInstance();
	}

	private static Uri.Builder appUri(String host) {
		return new Uri.Builder().scheme(APP_SCHEME).authority(host);
	}

	private static String configString(String key) {
		Object value = app().getConfig().get(key);
		return value instanceof String ? (String) value : null;
	}

	// ---- schemes

	/**
	 * Whether the scheme is the one of the app's own uris
	 */
	public static boolean isAppScheme(String scheme) {
		return APP_SCHEME.equalsIgnoreCase(scheme);
	}

	public static boolean isHttpScheme(String scheme) {
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Whether the scheme names a document on the device (file or content), which a viewer app opens
	 */
	public static boolean isDocumentScheme(String scheme) {
		return "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
	}

	/**
	 * Whether a web view loads a uri of this scheme as it is, without the app's assets or the network
	 */
	public static boolean isExternalScheme(String scheme) {
		return isDocumentScheme(scheme) || "data".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
	}

	/**
	 * Whether the uri is a link of the LiveVoice app (its own scheme or its web domain)
	 */
	public static boolean isLiveVoiceUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		if ("livevoice".equalsIgnoreCase(uri.getScheme())) {
			return true;
		}
		String host = uri.getHost();
		if (host == null || !isHttpScheme(uri.getScheme())) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.equals("livevoice.io") || host.endsWith(".livevoice.io");
	}

	/**
	 * Whether a web address can be passed on: an http(s) url
	 */
	public static boolean isShareable(String url) {
		return !TextUtils.isEmpty(url) && isHttpScheme(Uri.parse(url).getScheme());
	}

	/**
	 * Whether a query parameter says yes ("true", "yes" or "1")
	 */
	public static boolean isTrueParam(String value) {
		return value != null && ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value));
	}

	// ---- installed apps

	public static boolean isPackageInstalled(String packageName) {
		try {
			app().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Whether a web view implementation is installed
	 */
	public static boolean isWebViewInstalled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WebView.getCurrentWebViewPackage() != null;
		}
		return isPackageInstalled(WEBVIEW_PACKAGE);
	}

	/**
	 * Whether the device offers web views at all
	 */
	public static boolean isWebViewAvailable() {
		return app().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
	}

	/**
	 * Whether an installed app (a browser) can open the link
	 */
	public static boolean canOpen(Target target) {
		if (target == null || target.getUri() == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, target.getUri());
		return intent.resolveActivity(app().getPackageManager()) != null;
	}

	public static Uri toUri(Target target) {
		return target.getUri();
	}

	/**
	 * The store page of a browser, for devices that have none
	 */
	public static Uri getBrowserInstallUri() {
		return Uri.parse("market://details?id=" + BROWSER_PACKAGE);
	}

	// ---- the app's pages

	/**
	 * The home page: the page "ihome.html" of the page host
	 */
	public static Uri homeUri() {
		return appUri(app().pageHost).appendPath(HOME_PAGE).build();
	}

	/**
	 * The detail page of a company (exhibitor)
	 */
	public static Uri companyUri(String companyId) {
		return appUri(app().detailHost).appendQueryParameter("id", companyId).build();
	}

	/**
	 * The page of a lecture
	 */
	public static Uri lectureUri(String lectureId) {
		return appUri(app().lectureHost).appendQueryParameter("id", lectureId).build();
	}

	/**
	 * The detail page of the catalogue's event of the id or slug
	 */
	public static Uri eventUri(String key) {
		return appUri(app().serverHost).appendQueryParameter("id", key).build();
	}

	/**
	 * The page of an event's parent, of the event server or else the catalogue (the lecture host's page)
	 */
	public static Uri parentEventUri(String slug) {
		return lectureUri(slug);
	}

	/**
	 * The events of an interest, listed
	 */
	public static Uri interestUri(String interestId) {
		return appUri(app().eventHost).appendQueryParameter("interest", interestId).build();
	}

	/**
	 * An organizer's page: the link of its wordlist entry
	 */
	public static Uri organizerUri(String url) {
		return Uri.parse(url);
	}

	/**
	 * The reservation server's sign-in page for the event (the configuration's reservationLoginUrl)
	 */
	public static Uri loginUri(String eventId) {
		return Uri.parse(configString("reservationLoginUrl")).buildUpon().appendQueryParameter("event", eventId).build();
	}

	/**
	 * An event's shared page, titled, with the search (q) it was found by
	 */
	public static Uri shareUri(String url, String title, String query) {
		Uri.Builder builder = Uri.parse(url).buildUpon().appendQueryParameter("title", title);
		if (!TextUtils.isEmpty(query)) {
			builder.appendQueryParameter("q", query);
		}
		return builder.build();
	}

	/**
	 * A live link, opened in the browser
	 */
	public static Uri calendarUri(String url) {
		return appUri(app().webHost).appendQueryParameter("url", url).build();
	}

	/**
	 * A page of the page host: egcf://page/name.html
	 */
	public static Uri pageUri(String name) {
		return appUri(app().pageHost).appendPath(name + ".html").build();
	}

	/**
	 * The messages of a hall, on the page of the RSS tab; "*" stands for all halls
	 */
	public static Uri hallUri(String hall) {
		return appUri(app().controllerHost).appendQueryParameter("controllerType", "RSS")
				.appendQueryParameter("hall", hall).build();
	}

	/**
	 * The matchmaking web page (the configuration's matchmakingUrl) signed in with the token, as a page of the
	 * matchmaking host with the title
	 */
	public static Uri matchmakingUri(String token, String title, String type) {
		Uri.Builder builder = appUri(app().matchmakingHost);
		String url = configString("matchmakingUrl");
		if (!TextUtils.isEmpty(url)) {
			Uri.Builder page = Uri.parse(url).buildUpon();
			if (token != null) {
				page.appendQueryParameter("token", token);
			}
			if (type != null) {
				page.appendQueryParameter("type", type);
			}
			builder.appendQueryParameter("url", page.build().toString());
		} else {
			Logger.v("matchmakingUrl is not configured");
		}
		if (title != null) {
			builder.appendQueryParameter("title", title);
		}
		return builder.build();
	}

	/**
	 * The base uri with the query parameters keys[i]=values[i]; a parameter without a value is left out
	 */
	public static Uri buildUri(String base, String[] keys, String[] values) {
		Uri.Builder builder = Uri.parse(base).buildUpon();
		for (int i = 0; i < keys.length && i < values.length; i++) {
			if (values[i] != null) {
				builder.appendQueryParameter(keys[i], values[i]);
			}
		}
		return builder.build();
	}

	// ---- matchmaking

	/**
	 * The page of the path below the base uri (as EyeGuideCFApp.matchmakingBase + "/list")
	 */
	public static Uri buildUri(String base, String path) {
		return Uri.parse(base).buildUpon().appendPath(path).build();
	}

	/**
	 * The app's page of the matchmaking person
	 */
	public static Uri getPersonUri(Person person) {
		return buildUri(app().matchmakingBase, "person").buildUpon().appendQueryParameter("id", person.getId()).build();
	}

	/**
	 * A page of the matchmaking website (the configuration's matchmakingUrl)
	 */
	private static Uri.Builder matchmakingPage(String page) {
		String url = configString("matchmakingUrl");
		return Uri.parse(url != null ? url : "").buildUpon().appendPath(page);
	}

	/**
	 * A contact's full profile on the matchmaking website
	 */
	public static Uri getProfileUri(String personId) {
		return matchmakingPage("profile").appendQueryParameter("id", personId).build();
	}

	/**
	 * The matchmaking website's page that saves a contact (the peer) of the profile to the visitor's address book
	 */
	public static Uri buildPeerUri(String profileId, String peerId, String name, String initials, String photoUrl) {
		return buildUri(matchmakingPage("export").build().toString(), new String[]{"profile", "peer", "name", "initials", "photo"},
				new String[]{profileId, peerId, name, initials, photoUrl});
	}

	/**
	 * Whether an app of the device (not the app's web pages) opens the uri: one of another scheme than the app's
	 * and http(s) that an installed app takes
	 */
	public static boolean canOpenExternally(Uri uri) {
		return !isAppScheme(uri.getScheme()) && !isHttpScheme(uri.getScheme())
				&& new Intent(Intent.ACTION_VIEW, uri).resolveActivity(app().getPackageManager()) != null;
	}

	/**
	 * Whether the text is an address with a scheme (scheme://...)
	 */
	public static boolean isFullUrl(String text) {
		return text != null && text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	/**
	 * The address with https:// in front where it has no scheme
	 */
	public static String ensureScheme(String url) {
		return isFullUrl(url) ? url : "https://" + url;
	}

	/**
	 * The address of the help page, from the configuration's helpUrl
	 */
	public static String getHelpUrl() {
		return configString("helpUrl");
	}

	// ---- reading and changing uris

	/**
	 * The uri without any value of the query parameter; the other parameters keep their order and encoding
	 */
	public static Uri removeQueryParam(Uri uri, String name) {
		String query = uri.getEncodedQuery();
		if (query == null) {
			return uri;
		}
		StringBuilder kept = new StringBuilder();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = Uri.decode(eq >= 0 ? pair.substring(0, eq) : pair);
			if (!key.equals(name)) {
				if (kept.length() > 0) {
					kept.append('&');
				}
				kept.append(pair);
			}
		}
		return uri.buildUpon().encodedQuery(kept.length() > 0 ? kept.toString() : null).build();
	}

	/**
	 * What tells apart the pages of one host: the path without its outer slashes, else the "path" parameter,
	 * else ""
	 */
	public static String getPathKey(Uri uri) {
		String path = uri.getPath();
		if (path != null) {
			path = path.replaceAll("^/+|/+$", "");
			if (!path.isEmpty()) {
				return path;
			}
		}
		String param = uri.getQueryParameter("path");
		return param != null ? param : "";
	}

	/**
	 * Whether both uris show the same map page (map host, same path), which one map fragment can show
	 */
	public static boolean isSameMapPath(Uri first, Uri second) {
		if (first == null || second == null) {
			return false;
		}
		String mapHost = app().mapHost;
		return mapHost.equals(first.getHost()) && mapHost.equals(second.getHost())
				&& TextUtils.equals(first.getPath(), second.getPath());
	}

	/**
	 * The hints of a map uri (its map_hints parameter), or null where it has none
	 */
	public static List getMapHints(Uri uri) {
		String hints = uri.getQueryParameter(MAP_HINTS);
		if (TextUtils.isEmpty(hints)) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (String hint : hints.split(HINT_SEPARATOR)) {
			hint = hint.trim();
			if (!hint.isEmpty()) {
				list.add(hint);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * The hints as the value of a map_hints parameter
	 */
	public static String joinHints(List hints) {
		return TextUtils.join(HINT_SEPARATOR, hints);
	}

	/**
	 * The file name of a feed address when it is an ".rss" file (as "news.rss"), else null
	 */
	public static String getRssName(URL feedUrl) {
		String path = feedUrl.getPath();
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.toLowerCase(Locale.ROOT).endsWith(".rss") ? name : null;
	}

	/**
	 * The url as a web view loads it: the path of a file url gets percent-encoded (spaces and the like), its
	 * query and fragment stay; other urls stay as they are
	 */
	public static String toLoadableUrl(String url) {
		if (url == null || !url.startsWith("file://")) {
			return url;
		}
		String rest = url.substring("file://".length());
		int end = rest.length();
		int query = rest.indexOf('?');
		int fragment = rest.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return "file://" + Uri.encode(rest.substring(0, end), "/%") + rest.substring(end);
	}

	/**
	 * The url as the app keeps and compares it: trimmed, without an empty query or fragment at its end, and with
	 * a lower-case scheme
	 */
	public static String normalizeUrl(String url) {
		String result = url.trim();
		while (result.endsWith("#") || result.endsWith("?")) {
			result = result.substring(0, result.length() - 1);
		}
		return Uri.parse(result).normalizeScheme().toString();
	}
}
