/*
 * Shows one of three kinds of content in a WebView, chosen from the fragment's uri: a local file
 * url, a web page url, or an html string carried in the uri. createView builds a WebController
 * with page-finished, error, feedback and url-override hooks. It then calls parseIntentUri to fill
 * url, pageUrl or the html string, configures the view from that result and loads it. An inner
 * chrome client handles fullscreen custom views, progress, titles with one-time view tracking, and
 * media permission requests, which stay pending in a field until the permission callbacks grant or
 * deny them. The options menu offers bookmarking and link sharing, and a background task uploads
 * feedback text to a configured report url.
 */
package app.web;

import app.util.AppUtils;
import app.util.DataStore;
import app.util.HttpUploader;
import app.util.IntentUris;
import app.util.JsStringUtils;
import app.util.PermissionHelper;

import widget.BackgroundImageView;

import data.BookmarkStore;

import model.BookmarkItem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import app.core.AppSettings;
import app.core.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import matchmaking.MatchmakingManager;

/**
 * Fragment showing local files, web pages or html strings in a web view.
 */
public class WebFragment extends BaseWebFragment2 implements OnKeyDownListener {
    protected ObservableWebView webView;
    protected FrameLayout progressContainer;
    /**
     * The web content's media request, held from onPermissionRequest until the runtime permission
     * result arrives; it is cleared once granted or denied.
     */
    private PermissionRequest pendingPermissionRequest;
    BackgroundImageView backgroundView;
    /**
     * Set together with customView while a fullscreen view is shown. It is told the view is hidden
     * when that view is removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    private WebController webController;
    /**
     * true when the fragment shows the listener's root uri
     */
    private boolean rssFeed = false;
    /**
     * set once the page has finished loading
     */
    protected boolean pageFinished = false;
    private String defaultTitle;
    /**
     * Local or external url to load. parseIntentUri clears it to an empty string whenever pageUrl
     * is set, so at most one of the two is non-empty afterwards.
     */
    private String url;
    /**
     * Turned on only for http pages in loadPageUrl; it gates the progress overlay in
     * onProgressChanged.
     */
    private boolean showProgress;
    private View customView;
    /**
     * Remote page url, taken from an http or https uri or from the url query parameter.
     */
    String pageUrl;
    private boolean bookmarkDisabled = false;
    /**
     * The running upload, kept so onStop can cancel it; onPostExecute clears it.
     */
    private FeedbackTask feedbackTask;

    /**
     * Reads the keys written by onSaveInstanceState. A null bundle on a fresh start does nothing,
     * and the html state is applied only when both scroll keys are present.
     */
    private void restoreScrollState(Bundle savedInstanceState){
        if (savedInstanceState != null && savedInstanceState.containsKey("scrollX") && savedInstanceState.containsKey("scrollY") ) {
            int scrollX = savedInstanceState.getInt("scrollX");
            int scrollY = savedInstanceState.getInt("scrollY");
            webController.setScrollX(scrollX);
            webController.setScrollY(scrollY);
            if (savedInstanceState.containsKey("htmlState")){
                String state = savedInstanceState.getString("htmlState");
                webController.restoreHtmlState(state);
            }
        }
    }

    private void reloadPage() {
        webController.reload();
    }

    @Override
    protected boolean needsNetwork(){
        return false;
    }

    /**
     * With an rssFeedPages array in the config, the page counts as a feed page only if the last
     * path segment of url equals one entry, e.g. a url ending in /news with "news" listed. An
     * empty url or a parse failure then gives false. Without that array, the rssFeed flag set in
     * createView decides.
     */
    private boolean isRssFeedPage() {
        Object[] feedpages = EyeGuideCFApp.getInstance().getConfig().getArray("rssFeedPages");
        if ( feedpages != null) {
            if ( !TextUtils.isEmpty(url))
                try {
                    final Uri url = Uri.parse(this.url);
                    String lastSegment = url.getLastPathSegment();
                    for (Object feedpage : feedpages) {
                        if (feedpage.equals(lastSegment))
                            return true;
                    }
                }
                catch (Exception e){
                    Logger.logException(e);
                }
            return false;
        }
        return rssFeed;
    }

    /**
     * Zoom is forced on by a zoomEnabled query parameter of any value, or when url or pageUrl ends
     * in .png or .jpg after toLoadableUrl and lowercasing. Other content without a pageUrl gets
     * built-in zoom off. A web page without those markers still gets pinch zoom, but with the
     * on-screen controls hidden. Relies on url and pageUrl already being set by parseIntentUri.
     */
    private void applyZoomSettings(WebView wv) {
        boolean doZoom=false;
        if ( uri.getQueryParameter("zoomEnabled") != null ) {
            doZoom = true;
        }
        else if ( !TextUtils.isEmpty(url) && (IntentUris.toLoadableUrl(url).toLowerCase(Locale.ROOT).endsWith(".png") || (IntentUris.toLoadableUrl(url).toLowerCase(Locale.ROOT).endsWith(".jpg"))))
            doZoom = true;
        else if ( !TextUtils.isEmpty(pageUrl) && (IntentUris.toLoadableUrl(pageUrl).toLowerCase(Locale.ROOT).endsWith(".png") || (IntentUris.toLoadableUrl(pageUrl).toLowerCase(Locale.ROOT).endsWith(".jpg"))))
            doZoom = true;
        if ( doZoom || TextUtils.isEmpty(pageUrl)) {
            wv.getSettings().setBuiltInZoomControls(doZoom);
        }
        else {
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false );
        }
    }

    /**
     * Removes every cookie, then flushes the store so the removal is persisted; called from
     * onStop.
     */
    private void flushCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The title given by the uri wins over the page title. An empty url or an empty title yields
     * null, which callers treat as nothing to bookmark.
     */
    private BookmarkItem createBookmark() {
        final String url = currentUrl();
        String title = this.title;
        if ( TextUtils.isEmpty(title))
            title = defaultTitle;
        if ( TextUtils.isEmpty(url)|| TextUtils.isEmpty(title))
            return null;
        else
            return new BookmarkItem(title,url);
    }

    /**
     * Routes WebView chrome events back into the fragment's views and state.
     */
    private class WebChromeHandler extends WebChromeClient {

        /**
         * The requested orientation is ignored and the call is handled like the two-argument form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;

            // hide the main webView and show the fullscreen video container
            webView.setVisibility(View.GONE);
            // The content and the host's chrome are both hidden so the custom view fills the
            // screen; onHideCustomView reverses each step.
            listener.setChromeHidden(true);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to undo when no custom view is shown.
            if (customView == null)
                return;

            WebFragment.this.webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            listener.setChromeHidden(false);

            // Hide the custom view.
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(customView);
            // The callback is told only after the view is removed. customView is then reset so a
            // later fullscreen request is accepted again.
            customViewCallback.onCustomViewHidden();
            customView = null;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The request is kept and handled on the UI thread. With no activity it is only logged
            // and left unanswered.
            if ( getActivity() != null) {
                WebFragment.this.pendingPermissionRequest = request;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        grantMediaPermission();
                    }
                });
            }
            else
                try {
                    if (request != null && request.getOrigin() != null)
                        Logger.debug("no activity during onPermissionRequest from " + request.getOrigin().toString());
                    else
                        Logger.debug("no activity during onPermissionRequest");
                } catch (Exception ignore) {

                }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is shown only when loadPageUrl turned it on; a value of 100 or more hides
            // the overlay.
            if ( showProgress) {
                if ( newProgress >= 100)
                    progressContainer.setVisibility(View.GONE);
                else
                    progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String thetitle) {
            super.onReceivedTitle(view, thetitle);
            // ignore empty titles
            if (!TextUtils.isEmpty(thetitle)) {
                // A title given in the fragment's uri overrides the page's own title. setTitleText
                // also stores the chosen text as defaultTitle.
                WebFragment.this.setTitleText(TextUtils.isEmpty(title) ? thetitle : title);
                // Tracking happens at most once: trackingDisabled is set after the first
                // successful call, and loadHtml sets it up front for html strings.
                if (created && !trackingDisabled) {
                    if (uri != null && defaultTitle != null) {
                        try {
                            // Web pages are tracked by pageUrl. Other content is tracked by the
                            // trackUrl parameter, else the url parameter, else the whole uri.
                            if (!TextUtils.isEmpty(pageUrl)) {
                                DataStore.getInstance().trackPageView(pageUrl, defaultTitle);
                            } else {
                                String url = uri.getQueryParameter("trackUrl");
                                if (TextUtils.isEmpty(url))
                                    url = uri.getQueryParameter("url");
                                if (TextUtils.isEmpty(url))
                                    url = uri.toString();
                                DataStore.getInstance().trackUrlView(url, title != null ? title : defaultTitle);
                            }
                            trackingDisabled = true;
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluates the given JavaScript in the web view without a result callback.
     */
    protected void evaluateScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    public int getMenuId() {
        return R.menu.fragment_web3;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the drawable and the reference so the image can be released with the fragment.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView = null;
        }

    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_menu_bookmark) {
            saveBookmark();
            return true;
        }
        else if ( item.getItemId() == R.id.fragment_menu_url ) {
            // Requests screen id 13 with the current normalized url under the key "uri".
            Bundle param = new Bundle();
            param.putString("uri", currentUrl());
            requestScreen(13, param);
            return true;
        }
        else if ( item.getItemId() == R.id.fragment_menu_internalhelp ) {
            listener.openInBrowser(IntentUris.getHelpUrl());
            return true;
        }
        return false;
    }

    protected String getTitleText() {
        return defaultTitle;
    }

    protected WebController getWebClient() {
        return webController;
    }

    /**
     * Only content with a bgImage parameter gets a background. The image view is inserted at index
     * 0 of the layout so it sits behind the WebView, whose own background is made transparent so
     * the image shows through. If the layout has no webViewLayout, the view is built but never
     * added.
     */
    @SuppressWarnings("deprecation")
    void addBackgroundImage(View view) {
        String value = uri.getQueryParameter("bgImage");
        if (!TextUtils.isEmpty(value)) {
            backgroundView = new BackgroundImageView(getActivity(),value);
            backgroundView.setAlignmentY(AppSettings.getBackgroundAlignment());
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(param);

            // disable default background
            webView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout rl = view.findViewById(R.id.webViewLayout);
            if ( rl != null) {
                rl.addView(backgroundView, 0);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webView1);
        customViewContainer = view.findViewById(R.id.customViewContainer);
        progressContainer = view.findViewById(R.id.progress_container);
        // A fragment without arguments fails here, before anything is loaded.
        if ( getArguments() == null )
            throw new IllegalArgumentException("args must not be null");

        // The controller must exist before restoreScrollState and parseIntentUri run, since both
        // call into it.
        webController = new WebController(this, webView);
        webController.attachProgressContainer(progressContainer);
        webController.setPageFinishedHandler(this::onPageFinished);
        webController.setErrorHandler(this::onReceivedError);
        webController.setFeedbackHandler((message, subject) -> WebFragment.this.sendFeedback(message, subject));
        webController.setUrlOverrideHandler(this::shouldOverrideUrl);

        restoreScrollState(savedInstanceState);
        // Bookmarks are off if the global preference disables them (default on), or else if the
        // bookmarkDisabled uri parameter is true. parseIntentUri may also turn them off for html
        // strings.
        bookmarkDisabled = !EyeGuideCFApp.getInstance().getPreferences().getBoolean("bookmarksEnabled", true);
        if ( !bookmarkDisabled) {
            bookmarkDisabled = IntentUris.isTrueParam(uri.getQueryParameter("bookmarkDisabled"));
        }
        // rssFeed marks that this fragment shows the listener's current uri.
        rssFeed = uri.equals(listener.getCurrentUri());
        String hint = uri.getQueryParameter("hint");
        if ( !TextUtils.isEmpty(hint))
            Toast.makeText(getContext(),hint, Toast.LENGTH_LONG).show();

		// Must run before configureWebView, because it fills url and pageUrl, which decide
		// JavaScript and zoom.
		String stringData = parseIntentUri(uri);

        configureWebView(webView, !TextUtils.isEmpty(url) || !TextUtils.isEmpty(pageUrl));

        webView.setWebViewClient(getWebClient());
        webView.setWebChromeClient(new WebChromeHandler());

        // Load priority is local url, then web page, then html string; with none of them the view
        // stays empty. Background images apply to files and html only.
        if (!TextUtils.isEmpty(url)) {
            loadFileUrl(view);
            addBackgroundImage(view);
        }
        else if (!TextUtils.isEmpty(pageUrl)) {
            loadPageUrl();
        }
        else if (!TextUtils.isEmpty(stringData)) {
           loadHtml(stringData);
           addBackgroundImage(view);
        }

        return view;
    }

    /**
     * Lets subclasses adjust the view through onLoadFile, then loads url through toLoadableUrl
     * with an empty header map.
     */
    protected void loadFileUrl(View view){
        HashMap<String, String> headers = new HashMap<>();
        this.onLoadFile(webView);
        webView.loadUrl(IntentUris.toLoadableUrl(url), headers);
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    /**
     * Asks for the runtime permission matching the pending web request: video capture first, and
     * audio only when video is not requested. The outcome arrives in onPermissionGranted or
     * onPermissionDenied.
     */
    protected void grantMediaPermission() {
        if ( Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            PermissionHelper.requestVideoCapture(this, -1);
        }
        else if (Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            PermissionHelper.requestAudioCapture(this, -1);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    protected void configureWebView(WebView webView, boolean hasUrl){
        // The JavaScript setting depends on whether createView found a url or pageUrl.
        JsStringUtils.setJavaScriptEnabled(webView, hasUrl);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Scripts in file pages may not read content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        applyZoomSettings(webView);
    }

    protected boolean canBookmark() {
        return ( !bookmarkDisabled);
    }

    /**
     * Sharing needs a shareable url, online mode, and navigation past the starting page.
     */
    protected boolean canShareLink() {
        return IntentUris.isShareable(currentUrl()) && !AppSettings.isOfflineMode() && !webController.isAtStart();
    }

    protected boolean canAddBookmark() {
        return ( rssFeed && !AppSettings.isOfflineMode());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }
    protected void loadUrlInto(WebView webView, String url){
        webController.setCurrentUrl(url);
        webView.loadUrl(url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Background loading restarts on every resume and is stopped again in onStop.
        webView.onResume();

        if ( backgroundView != null) {
            Logger.debug("WebFragment start backloader");
            backgroundView.startBackloader();
        }
    }

    @Override
    public void inflateMenu(Menu menu) {
        MenuItem bookmark = menu.findItem(R.id.fragment_menu_bookmark);
        MenuItem share = menu.findItem(R.id.fragment_menu_url);
        // The bookmark item shows only when bookmarks are allowed, a bookmark can be built from
        // the current url and title, and the view has moved past its start. Its icon follows the
        // item's flags.
        if ( canBookmark() && webView != null) {
            BookmarkItem item = createBookmark();
            if ( item != null && !webController.isAtStart()) {
                bookmark.setIcon(AppUtils.getIconResForFlags(item.getFlags()));
                bookmark.setVisible(true);
            }
            else
                bookmark.setVisible(false);
        }
        else {
            bookmark.setVisible(false);
        }
        share.setVisible(canShareLink());
        MenuItem help = menu.findItem(R.id.fragment_menu_internalhelp);
        // Help visibility follows canAddBookmark, so it shows only for feed pages while online.
        help.setVisible(canAddBookmark());


    }

    /**
     * Hook called just before a web page loads; empty by default.
     */
    protected void onBeforeLoad(WebView webView){
        return;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Scroll keys are skipped when the view is gone, which also makes restoreScrollState
        // ignore the saved html state.
        if (webView != null) {
        	outState.putInt("scrollX", webView.getScrollX());
        	outState.putInt("scrollY", webView.getScrollY());
        }
        String htmlState = webController.getHtmlState();
        outState.putString("htmlState", htmlState);
    }

    /**
     * Hook run before a local file url loads; empty by default.
     */
    protected void onLoadFile(WebView webView){
        return;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Feed pages are reloaded each time the fragment starts.
        if ( isRssFeedPage()) {
            reloadPage();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        super.onStop();
        // Cookies are cleared only for web pages, and only when the setting asks for it.
        if ( pageUrl != null && AppSettings.shouldClearCookies()) {
            flushCookies();
        }
        // abort a running feedback upload
        if (feedbackTask != null) {
            feedbackTask.cancel(true);
        }
        if ( backgroundView != null) {
            backgroundView.stopBackloader();
        }
    }

    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // for sub-classing
    }

    /**
     * Hook for subclasses to handle a url themselves; the default handles nothing.
     */
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        return false;
    }

    /**
     * Marks the page loaded and hands the fragment's uri to MatchmakingManager after every
     * finished page.
     */
    protected void onPageFinished(WebView view) {
        pageFinished = true;
        MatchmakingManager.getInstance().handleUri(uri);
    }

    protected String parseIntentUri(Uri uri) {

        String stringData = null;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String fragment = uri.getFragment();
        // no scheme: treat the path as an asset path
        if (TextUtils.isEmpty(scheme)) {
            url = "file://" + AssetLoader.INSTANCE.resolveAssetPath(uri.getPath());
        } else if (IntentUris.isAppScheme(scheme)) {
            String search = uri.getQueryParameter("q");
            // The q parameter becomes the controller's search query for every app-scheme uri.
            webController.setSearchQuery(search);
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().fileHost) ) {
                String path = uri.getQueryParameter("path");
                url = "file://" + AssetLoader.INSTANCE.resolveFilePath(path);
            }
            else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().assetHost) ) {
                String path = uri.getQueryParameter("path");
                url = "file://" + AssetLoader.INSTANCE.resolveAssetPath(path);
            }
            else {
                title = uri.getQueryParameter("title");
                String loadURL = uri.getQueryParameter("url");
                if (loadURL != null) {

                    if (loadURL.startsWith("file://")) {
                        url = loadURL;
                    } else {
                        pageUrl = uri.getQueryParameter("url");
                    }

                } else {
                    stringData = uri.getQueryParameter("stringdata");
                    if (stringData != null) {
                        // Html strings cannot be bookmarked.
                        bookmarkDisabled = true;
                    } else {
                        // Without url or stringdata, the uri path is resolved as an asset, and the
                        // encoded query and the fragment are appended.
                        url = uri.getPath();
                        String query = uri.getEncodedQuery();
                        if (url != null)
                            url = "file://" + AssetLoader.INSTANCE.resolveAssetPath(url);
                        if (!TextUtils.isEmpty(query))
                            url += "?" + query;
                        if (!TextUtils.isEmpty(fragment))
                            url += "#" + fragment;
                    }
                }
            }
        }
        else if ( scheme.equals("http") || scheme.equals("https")) {
            pageUrl = uri.toString();
        }
        else if ( IntentUris.isExternalScheme(scheme)) {
            this.url = uri.toString();
        }
        else {
            url = "file://" + AssetLoader.INSTANCE.resolveAssetPath(uri.getPath());
        }
        // A web page wins over any local url, so later checks see at most one of them.
        if ( !TextUtils.isEmpty(pageUrl)) {
            url = "";
        }
        return stringData;
    }


    /**
     * Prefers the local url. For a web page it uses the view's current url, falling back to
     * pageUrl before the first load; otherwise it uses the view's url. The result is normalized,
     * or null when no url is known.
     */
    private String currentUrl() {
        String currentURL = null;
        if ( !TextUtils.isEmpty(url) ) {
            currentURL = url;
        }
        else if (!TextUtils.isEmpty(pageUrl)) {
            currentURL = webView.getUrl();
            if (currentURL == null)
                currentURL = pageUrl;
        }
        else
            currentURL = webView.getUrl();
        return currentURL != null ? IntentUris.normalizeUrl(currentURL) : null;
    }


    /**
     * Stores the title as defaultTitle, which getTitleText and createBookmark read, and passes it
     * to the controller.
     */
    protected void setTitleText(String title) {
        defaultTitle = title;
        webController.setTitle(title);
    }

    private static void dismissDialog(android.content.DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void onDialogDismissed(android.content.DialogInterface dialog) {
        return ;
    }

    /**
     * Shows a one-button dialog. With no context it only logs a warning, and any failure while
     * building or showing the dialog is logged instead of thrown.
     */
    protected void showErrorDialog(String title, String message) {
        try {
            // Build an AlertDialog
            if (getContext() != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton(R.string.lbl_ok,
                        (android.content.DialogInterface dialog, int id) -> dismissDialog(dialog, id)).create();
                alertDialog.setOnDismissListener((android.content.DialogInterface dialog) -> onDialogDismissed(dialog));
                alertDialog.show();
            } else
                Logger.warn("trying to show the error dialog without context");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    protected void showErrorResource(int resourceId) {
        String message = EyeGuideCFApp.getInstance().getString(resourceId);
        showErrorMessage(message);
    }

    protected void showErrorMessage(String message) {
        showErrorDialog(EyeGuideCFApp.getInstance().getString(R.string.lbl_error_title), message);
    }

    /**
     * Only urls starting with http show the progress overlay, because this sets showProgress for
     * onProgressChanged. Subclasses get onBeforeLoad right before the load.
     */
    private void loadPageUrl() {
        if (pageUrl.startsWith("http")) {
            showProgress = true;
            webController.setLoading(true);
            progressContainer.setVisibility(View.VISIBLE);
        }
        onBeforeLoad(webView);
        loadUrlInto(webView, pageUrl);
    }

    /**
     * Html strings are never tracked. With a baseUrl parameter the string loads against that base;
     * otherwise it is percent-encoded with Uri.encode, because loadData takes its data in encoded
     * form.
     */
    private void loadHtml(String stringData) {
        trackingDisabled = true;
        onPageStarted(webView);
        String baseUrl = uri.getQueryParameter("baseUrl");
        if (baseUrl != null) {
            webView.loadDataWithBaseURL(baseUrl, stringData, "text/html", "utf-8", null);
        }
        else {
            String encodedHtml = Uri.encode(stringData);
            webView.loadData(encodedHtml, "text/html; charset=utf-8", null);
        }
    }


    protected void onPageStarted(WebView webView) {
        /// default, do nothing
    }

    @Override
    public void onPermissionDenied(int permission) {
        super.onPermissionDenied(permission);
        // Denying either code 3 or code 9 refuses the whole pending web request.
        if (permission == 3 || permission == 9) {
            if (pendingPermissionRequest != null) {
                pendingPermissionRequest.deny();
                pendingPermissionRequest = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the view's history unless the controller reports the start page;
        // returning false leaves the key to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                if ( !webController.isAtStart()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPermissionGranted(int permission) {
        // After code 3 is granted, a request that also wants audio capture stays pending while
        // audio permission is requested; otherwise every requested resource is granted.
        if (permission == 3) {
            if (pendingPermissionRequest != null) {
                if (Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    PermissionHelper.requestAudioCapture(this, -1);
                    return;
                } else {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                    pendingPermissionRequest = null;
                    return;
                }
            }
        }
        // Code 9 grants every requested resource.
        if (permission == 9) {
            if (pendingPermissionRequest != null) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                pendingPermissionRequest = null;
                return;
            }
        }
        // Other codes, or a code with no pending request, go to the base class.
        super.onPermissionGranted(permission);
    }

    /**
     * A progress dialog is requested before the upload, and onPostExecute dismisses it. The serial
     * executor runs uploads one after another.
     */
    private void sendFeedback(String message, String subject) {
        requestProgressDialog();
        // pass message and subject to server task
        feedbackTask = new FeedbackTask(message, subject);
        feedbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Uploads feedback on a background thread and returns any exception as its result, with null
     * meaning success.
     */
    public class FeedbackTask extends AsyncTask {
        final String body;
        final String subject;
        String reportUrl;

        FeedbackTask(String body, String subject) {
            this.body = body;
            this.subject = subject;
            // The report url comes from server config with $(NAME) replaced by the formatted
            // feedback source. A non-empty subject is prefixed with the localized subject label
            // and added as a subject query parameter.
            reportUrl = EyeGuideCFApp.getInstance().getServerConfig().getConfigValue("crashreport_url").replace("$(NAME)", Logger.Source.format("feedback"));
            if ( !TextUtils.isEmpty(subject)) {
                subject = String.format("%s: %s", (EyeGuideCFApp.getInstance().getString(R.string.lbl_subject)), subject);
                Uri uri = Uri.parse(reportUrl);
                reportUrl = uri.buildUpon().appendQueryParameter("subject", subject).toString();
            }
        }

        @Override
        protected Object doInBackground(Object... objects) {
            StringBuffer buffer = new StringBuffer();
            try {
                // The body's bytes, in the platform default charset, are posted as octet-stream.
                HttpUploader.upload(reportUrl, body.getBytes(), "application/octet-stream", buffer);
            } catch (Exception e) {
                Logger.logException(FeedbackTask.class, e);
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The field is cleared first so onStop no longer cancels a finished task. Success
            // shows a toast and navigates back; failure only shows a toast.
            feedbackTask = null;
            dismissRequest();
            if (result != null) {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.lbl_feedback_failure), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.lbl_feedback_sent), Toast.LENGTH_LONG).show();
                listener.handleBackPress();
            }
        }
    }

    /**
     * Failures while adding a bookmark are logged, not shown. The menu is refreshed only after a
     * successful add.
     */
    private void saveBookmark() {
        try {
            BookmarkItem item = createBookmark();
            if ( item != null) {
                BookmarkStore.getInstance().addBookmark(item);
                refreshMenu();
            }
        }
        catch (Exception e){
            Logger.logException(e);
        }
    }
}
