package app.web;

import android.net.Uri;
import android.text.TextUtils;

import app.util.IntentUris;

/**
 * The map page: an asset page of the map host (egcf://map/page.html?id=...&amp;stand_id=...) that reads what to
 * show from its query. Another uri of the same map page is shown in this fragment by loading the page with the
 * new query, without a new fragment.
 */
public class MapWebFragment extends WebFragment {

    /**
     * The query keys that name what the map shows, in the order they are looked for
     */
    static final String[] QUERY_KEYS = {"stand_id", "stand_list", "hall"};

    /**
     * The first of the map's query keys that the uri carries with a value, or null
     */
    public static String getQueryKey(Uri uri) {
        if (uri == null) {
            return null;
        }
        for (String key : QUERY_KEYS) {
            if (!TextUtils.isEmpty(uri.getQueryParameter(key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Whether the uri is of the map page this fragment shows, so that setUri can show it
     */
    public boolean acceptsUri(Uri uri) {
        return webView != null && isAssetPage(this.uri) && isAssetPage(uri) && IntentUris.isSameMapPath(this.uri, uri);
    }

    /**
     * Shows the uri (see acceptsUri) in this fragment: the page loads with the uri's query
     */
    public void setUri(Uri uri) {
        this.uri = uri;
        if (getArguments() != null) {
            getArguments().putString("uri", uri.toString());
        }
        pageFinished = false;
        parseIntentUri(uri);
        getWebClient().setCurrentUrl(null);
        loadFileUrl(getView());
        updateTitleFromUri(uri);
        listener.setUpListener(instanceId, hasNewUri() ? v -> closeHost() : null);
    }

    /**
     * A page that parseIntentUri loads from the assets: an app uri with a path, neither a web page nor html text
     */
    private static boolean isAssetPage(Uri uri) {
        return uri != null && IntentUris.isAppScheme(uri.getScheme()) && !TextUtils.isEmpty(uri.getPath())
                && uri.getQueryParameter("url") == null && uri.getQueryParameter("stringdata") == null;
    }
}
