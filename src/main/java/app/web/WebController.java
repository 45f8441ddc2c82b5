package app.web;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Logger;
import app.util.IntentUris;

/**
 * The web view client of a WebFragment. It decides which links load in the view, hides the progress view once
 * the page has loaded, brings back the scroll position and the page of a saved state, highlights the search
 * query and reports the page's events to the fragment's handlers.
 * <p>
 * Links: the fragment's url override handler sees each link first; a page posts feedback by navigating to
 * egcf://feedback?message=...&amp;subject=... (the subject defaults to the page title); http(s), file, data and
 * about links load in the view; every other link (the app's own uris, mailto:, tel:, ...) goes to the activity
 * through the fragment's listener (openExternal).
 * <p>
 * The html state is the url the view shows when the user has navigated away from the start page (the first page
 * it loaded, or the one last given to setCurrentUrl); restoring it loads that url once the start page has
 * finished.
 */
public class WebController extends WebViewClient {

    /**
     * The host of the app uri a page posts feedback to
     */
    static final String FEEDBACK_HOST = "feedback";

    public interface PageFinishedHandler {
        void onPageFinished(WebView view);
    }

    public interface ErrorHandler {
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    public interface FeedbackHandler {
        void onFeedback(String message, String subject);
    }

    public interface UrlOverrideHandler {
        /**
         * true when the handler took the uri, which then does not load in the view
         */
        boolean shouldOverrideUrl(WebView view, Uri uri);
    }

    private final WebFragment fragment;
    private final WebView webView;
    private View progressContainer;
    private PageFinishedHandler pageFinishedHandler;
    private ErrorHandler errorHandler;
    private FeedbackHandler feedbackHandler;
    private UrlOverrideHandler urlOverrideHandler;

    private int scrollX;
    private int scrollY;
    private boolean scrollPending = false;
    /**
     * a url of a saved state still to load after the start page
     */
    private String restoreUrl;
    /**
     * the start page (normalized); startPending: it is set again by the next page that finishes (redirects)
     */
    private String startUrl;
    private boolean startPending = false;
    private String searchQuery;
    private String title;
    private boolean loading = false;

    public WebController(WebFragment fragment, WebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * The view that shows while a page loads; hidden when it has finished or failed
     */
    public void attachProgressContainer(View progressContainer) {
        this.progressContainer = progressContainer;
    }

    public void setPageFinishedHandler(PageFinishedHandler handler) {
        this.pageFinishedHandler = handler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public void setFeedbackHandler(FeedbackHandler handler) {
        this.feedbackHandler = handler;
    }

    public void setUrlOverrideHandler(UrlOverrideHandler handler) {
        this.urlOverrideHandler = handler;
    }

    /**
     * Horizontal scroll position to apply once the page has finished
     */
    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
        this.scrollPending = true;
    }

    /**
     * Vertical scroll position to apply once the page has finished
     */
    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
        this.scrollPending = true;
    }

    /**
     * Loads the page of a state from getHtmlState once the start page has finished
     */
    public void restoreHtmlState(String state) {
        restoreUrl = TextUtils.isEmpty(state) ? null : state;
    }

    /**
     * The url the view shows when it is not the start page, else null
     */
    public String getHtmlState() {
        return isAtStart() ? null : webView.getUrl();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Whether the view shows its start page (or has not loaded one yet)
     */
    public boolean isAtStart() {
        String current = webView.getUrl();
        if (startUrl == null || current == null) {
            return true;
        }
        return startUrl.equals(IntentUris.normalizeUrl(current));
    }

    /**
     * The url the view is about to load as its start page; null: the next page that finishes
     */
    public void setCurrentUrl(String url) {
        startUrl = url != null ? IntentUris.normalizeUrl(url) : null;
        startPending = true;
    }

    /**
     * Text to highlight in the start page once it has finished
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    /**
     * The page title: the toolbar's title and the subject of feedback the page posts without one
     */
    public void setTitle(String title) {
        this.title = title;
        fragment.applyTitle(title);
    }

    /**
     * Whether a page load shows the progress view, which is hidden when the page has finished
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (urlOverrideHandler != null && urlOverrideHandler.shouldOverrideUrl(view, uri)) {
            return true;
        }
        String scheme = uri.getScheme();
        if (IntentUris.isAppScheme(scheme) && FEEDBACK_HOST.equalsIgnoreCase(uri.getHost())) {
            postFeedback(uri);
            return true;
        }
        if (scheme == null || IntentUris.isHttpScheme(scheme)
                || (IntentUris.isExternalScheme(scheme) && !"content".equalsIgnoreCase(scheme))) {
            return false;
        }
        BaseWebFragment2.Listener listener = fragment.getListener();
        if (listener != null) {
            listener.openExternal(uri);
        } else {
            Logger.v("no listener for " + url);
        }
        return true;
    }

    private void postFeedback(Uri uri) {
        String message = uri.getQueryParameter("message");
        String subject = uri.getQueryParameter("subject");
        if (TextUtils.isEmpty(subject)) {
            subject = title;
        }
        if (TextUtils.isEmpty(message)) {
            Logger.v("feedback without message");
        } else if (feedbackHandler != null) {
            feedbackHandler.onFeedback(message, subject);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if ((startUrl == null || startPending) && url != null) {
            startUrl = IntentUris.normalizeUrl(url);
            startPending = false;
        }
        hideProgress();
        fragment.refreshMenu();
        if (restoreUrl != null) {
            String next = restoreUrl;
            restoreUrl = null;
            if (url == null || !IntentUris.normalizeUrl(next).equals(IntentUris.normalizeUrl(url))) {
                view.loadUrl(next);
            }
        } else {
            if (scrollPending) {
                scrollPending = false;
                final int x = scrollX;
                final int y = scrollY;
                view.post(() -> view.scrollTo(x, y));
            }
            if (!TextUtils.isEmpty(searchQuery) && isAtStart()) {
                view.findAllAsync(searchQuery);
            }
        }
        if (pageFinishedHandler != null) {
            pageFinishedHandler.onPageFinished(view);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.v("web view error " + errorCode + " " + description + " " + failingUrl);
        hideProgress();
        if (errorHandler != null) {
            errorHandler.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private void hideProgress() {
        if (loading) {
            loading = false;
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
        }
    }
}
