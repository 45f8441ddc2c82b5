package tabs;

import android.net.Uri;
import android.text.TextUtils;

/**
 * One tab of the main window's tab bar, made from an entry of the configuration's controllerInfos
 */
public class TabController {

	/**
	 * The kinds of tab the configuration names in controllerType
	 */
	public enum TabType {
		CATALOG,
		HIGHLIGHTS,
		HTML_FAVORITES,
		FAVORITES,
		INFO,
		MATCHMAKING,
		QUICKLINKS,
		EVENTS,
		MAP,
		RSS,
		QRSCANNER
	}

	private final TabType type;
	private final String tabBarTitle;
	private final String navBarTitle;
	private final boolean showNavBar;
	private final Uri uri;
	private int index = -1;

	/**
	 * @param banners      the ids of the tab's banners, separated by '|'
	 * @param destinations the banners' destinations in the same order, separated by '|'
	 * @param bgImage      the asset shown behind the tab's page
	 * @param url          the uri of the tab's page
	 * @param slides       whether the page is shown as slides, in the theme slidesTheme
	 */
	public TabController(TabType type, String tabBarTitle, String banners, String destinations, String bgImage,
						 String navBarTitle, String url, boolean showNavBar, boolean slides, String slidesTheme) {
		this.type = type;
		this.tabBarTitle = tabBarTitle;
		this.navBarTitle = navBarTitle;
		this.showNavBar = showNavBar;
		this.uri = buildUri(url, banners, destinations, bgImage, navBarTitle, slides, slidesTheme);
	}

	/**
	 * The page's uri carries the tab's settings as the query parameters its page reads (bannerId, bannerDestination,
	 * bgImage, title); the url's own parameters win. Web addresses are left as they are.
	 */
	private static Uri buildUri(String url, String banners, String destinations, String bgImage, String navBarTitle,
								boolean slides, String slidesTheme) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Uri parsed = Uri.parse(url);
		String scheme = parsed.getScheme();
		if (!parsed.isHierarchical() || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return parsed;
		}
		Uri.Builder builder = parsed.buildUpon();
		appendIfMissing(builder, parsed, "bannerId", banners);
		appendIfMissing(builder, parsed, "bannerDestination", destinations);
		appendIfMissing(builder, parsed, "bgImage", bgImage);
		appendIfMissing(builder, parsed, "title", navBarTitle);
		if (slides) {
			appendIfMissing(builder, parsed, "slides", "true");
			appendIfMissing(builder, parsed, "slidesTheme", slidesTheme);
		}
		return builder.build();
	}

	private static void appendIfMissing(Uri.Builder builder, Uri parsed, String key, String value) {
		if (!TextUtils.isEmpty(value) && parsed.getQueryParameter(key) == null) {
			builder.appendQueryParameter(key, value);
		}
	}

	/**
	 * The icon of a tab type in the tab bar
	 */
	public static int iconFor(TabType type) {
		if (type == null) {
			return android.R.drawable.ic_menu_view;
		}
		switch (type) {
			case CATALOG:
				return android.R.drawable.ic_menu_agenda;
			case HIGHLIGHTS:
				return android.R.drawable.star_big_on;
			case HTML_FAVORITES:
			case FAVORITES:
				return android.R.drawable.btn_star_big_off;
			case INFO:
				return android.R.drawable.ic_menu_info_details;
			case MATCHMAKING:
				return android.R.drawable.ic_menu_myplaces;
			case QUICKLINKS:
				return android.R.drawable.ic_menu_more;
			case EVENTS:
				return android.R.drawable.ic_menu_my_calendar;
			case MAP:
				return android.R.drawable.ic_menu_mapmode;
			case RSS:
				return android.R.drawable.ic_menu_recent_history;
			case QRSCANNER:
				return android.R.drawable.ic_menu_camera;
			default:
				return android.R.drawable.ic_menu_view;
		}
	}

	public TabType getType() {
		return type;
	}

	public String getTabBarTitle() {
		return tabBarTitle;
	}

	public String getNavBarTitle() {
		return navBarTitle;
	}

	public boolean isShowNavBar() {
		return showNavBar;
	}

	/**
	 * The uri of the tab's page, or null where the configuration gives none
	 */
	public Uri getUri() {
		return uri;
	}

	/**
	 * The tab's position in the tab bar
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return type + " " + uri;
	}
}
