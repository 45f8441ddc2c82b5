/*
 * Base fragment for the app's web pages, hosted by an activity that implements its Listener.
 * onAttach stores that activity as the listener, and nearly every later step calls it: title,
 * banner, splash id, click handler and screen requests all go through it. onCreateView reads the
 * page's flags from the "uri" argument's query parameters and builds the view through the
 * subclass's createView. onResume either runs doPreload on a background PreloadTask and then
 * onPreload, prompt checks and a view refresh, or checks prompts at once. onPause and onDestroy
 * cancel that task, and onPause also closes the dialogs kept through showDialog.
 */
package app.web;

import app.activities.DialogActivity;
import app.core.AppSettings;
import app.core.Logger;
import app.link.Target;
import tabs.Banner;
import tabs.TabController;
import app.prompt.PromptManager;
import app.util.AppUtils;
import app.util.IntentUris;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseWebFragment2 extends SafeStartFragment {
    private final boolean enabled = true;
    /**
     * The running preload task, or null; cleared by both result handlers, and checked before each
     * cancel.
     */
    private PreloadTask preloadTask;

    /**
     * Random per instance, made in the constructor; it tags log lines, banners and the host's
     * click listener registration so the host can tell fragment instances apart.
     */
    protected final UUID instanceId;


    /**
     * The host activity, set in onAttach; methods that call it assume attach has already happened.
     */
    protected Listener listener;

    protected String title;
    protected Uri uri;
    protected Banner banner;

    /**
     * True between onCreate and onStop.
     */
    protected boolean created = false;
    protected boolean trackingDisabled = false;
    /**
     * Once onResume has passed the splash id on, this turns true, so the id reaches the host only
     * once per view creation.
     */
    protected boolean splashDisabled = false;
    protected boolean reload = false;

    /**
     * Raw list of the dialogs shown through showDialog; onPause dismisses and clears them.
     */
    protected List dialogs = new ArrayList();


    public BaseWebFragment2() {
        this.instanceId = UUID.randomUUID();
    }

    public abstract int getMenuId();

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception;

    protected abstract boolean shouldPreload();

    protected abstract void inflateMenu(Menu menu);

    protected abstract boolean needsNetwork();

    /**
     * A subclass's onPreloadError that throws is logged here, so the exception does not escape
     * onto the main thread.
     */
    private void onPreloadFailed(Exception exc) {
        dismissRequest();
        Logger.logWarning(getClass().toString() + " Preload task failed", exc);
        try {
            this.preloadTask = null;
            onPreloadError(exc);
        } catch (Exception e) {
            Logger.logError(getClass(), e);
        }
    }

    /**
     * The task is cleared before onPreload runs; dismissRequest, the prompt check and the menu and
     * styling refresh come only after the subclass has taken in the preloaded data.
     */
    private void onPreloadSuccess() {
        this.preloadTask = null;
        try {
            onPreload();
        } catch (Exception e) {
            Logger.logError(getClass(), e);
        }
        dismissRequest();
        checkPrompts();
        refreshViews();
    }

    /**
     * Matches on the lower-cased absolute path, so "/docs/Report.DOCX" counts while "notes.pdf"
     * returns false.
     */
    public static boolean isOfficeDocument(File file) {
        String path = file.getAbsolutePath().toLowerCase();
        if (path.endsWith(".docx")) {
            return true;
        }
        if (path.endsWith(".doc")) {
            return true;
        }
        if (path.endsWith(".xls")) {
            return true;
        }
        if (path.endsWith(".xlsx")) {
            return true;
        }
        if (path.endsWith(".ppt")) {
            return true;
        }
        if (path.endsWith(".pptx")) {
            return true;
        }
        return false;
    }

    /**
     * Registered with the host in onCreateView only when the page's uri differs from the host's
     * current one; a click leaves the page through the host's back handling.
     */
    private void onViewClicked(View view) {
        closeHost();
    }

    // Dismisses dialog 14 again if it is still shown after five seconds.
    private void schedulePromptTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only dialog 14, if it is still the shown one, is closed and reported as timed
                // out; if the user closed it or another dialog replaced it, nothing happens.
                if (getActivity() != null && ((DialogActivity) getActivity()).getCurrentDialog() != null && ((DialogActivity) getActivity()).getCurrentDialogId() == 14) {
                    BaseWebFragment2.this.dismissRequest();
                    PromptManager.getInstance().onPromptTimeout();
                }
            }
        }, 5000);
    }

    // Dismisses dialog 23 again if it is still shown after ten seconds.
    private void scheduleStartupMessageTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseWebFragment2.this.getActivity() != null && ((DialogActivity) BaseWebFragment2.this.getActivity()).getCurrentDialog() != null && ((DialogActivity) BaseWebFragment2.this.getActivity()).getCurrentDialogId() == 23) {
                    BaseWebFragment2.this.dismissRequest();
                }
            }
        }, 10000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.log(getClass().getSimpleName() + " onAttach " + this.instanceId);
        if (activity instanceof Listener) {
            this.listener = (Listener) activity;
            return;
        }
        throw new ClassCastException(activity.toString() + " must implement BaseWebFragment2.Listener");
    }

    /**
     * For "...?bannerId=b1&bannerDestination=d" this gives Banner("b1", "d", instanceId, null); an
     * empty or missing bannerId gives null, while a missing destination is passed as null.
     */
    protected Banner createBanner(Uri uri) {
        if (uri == null) {
            return null;
        }
        String bannerId = uri.getQueryParameter("bannerId");
        String bannerDestination = uri.getQueryParameter("bannerDestination");
        if (!TextUtils.isEmpty(bannerId)) {
            return new Banner(bannerId, bannerDestination, this.instanceId, null);
        }
        return null;
    }

    /**
     * No dialog by default; subclasses return their own for an id.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    /**
     * When the target cannot be opened, the install dialog is shown and null returned, so callers
     * must handle null.
     */
    protected Uri resolveUri(Target target) {
        if (IntentUris.canOpen(target)) {
            return IntentUris.toUri(target);
        }
        showInstallDialog(target);
        return null;
    }

    public UUID getInstanceId() {
        return this.instanceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(getClass().getSimpleName() + " onCreate " + this.instanceId);
        this.created = true;
    }

    public Listener getListener() {
        return this.listener;
    }

    /**
     * Null when there is no uri or no "splashId" parameter.
     */
    protected String getSplashId() {
        if (this.uri != null) {
            return this.uri.getQueryParameter("splashId");
        }
        return null;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(getClass().getSimpleName() + " onCreateView " + this.instanceId);
        setHasOptionsMenu(true);
        // An argument key "noSplash" or "noTracking" forces its flag on whatever its value; the
        // query parameter counts only when it parses as true, so "noTracking=TRUE" disables
        // tracking and "noTracking=1" does not. A recreated view parses again and resets
        // splashDisabled.
        if (getArguments() != null) {
            this.uri = Uri.parse(getArguments().getString("uri"));
            this.title = this.uri.getQueryParameter("title");
            this.splashDisabled = Boolean.parseBoolean(this.uri.getQueryParameter("noSplash"));
            if (getArguments().containsKey("noSplash")) {
                this.splashDisabled = true;
            }
            this.trackingDisabled = Boolean.parseBoolean(this.uri.getQueryParameter("noTracking"));
            if (getArguments().containsKey("noTracking")) {
                this.trackingDisabled = true;
            }
            this.reload = Boolean.parseBoolean(this.uri.getQueryParameter("reload"));
        }
        View view = null;
        // A failing createView is logged and leaves the view null; for WebView errors the logs
        // also note whether the WebView package is installed and available.
        try {
            view = createView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            if (Logger.isWebViewError(e)) {
                Logger.log("webview installed: " + IntentUris.isWebViewInstalled());
                Logger.log("webview available: " + IntentUris.isWebViewAvailable());
            }
            Logger.logException(e);
        }
        applyTitle(this.title);
        ViewHelper.styleView(view);
        // A page whose uri differs from the host's current uri gets a click listener that closes
        // it; otherwise the registration for this instance is cleared with null.
        if (hasNewUri()) {
            this.listener.setUpListener(this.instanceId, v -> onViewClicked(v));
        } else {
            this.listener.setUpListener(this.instanceId, null);
        }
        return view;
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(getClass().getSimpleName() + " onDestroy " + this.instanceId);
        try {
            if (this.preloadTask != null) {
                this.preloadTask.cancelTask(true);
            }
            if (this.banner != null) {
                this.listener.onBannerRemoved(this.banner);
            }
            this.banner = null;
        } catch (Exception e) {
            Logger.logError(getClass(), e);
        }
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    protected void hideKeyboard() {
        try {
            if (getActivity() != null) {
                // Uses the window token of this fragment's view; without an activity or view
                // nothing happens.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && getView() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    protected void hideView(View view) {
        // Only a VISIBLE view is changed; an INVISIBLE one stays as it is.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(getClass().getSimpleName() + " onDetach " + this.instanceId);
    }

    protected boolean hasNewUri() {
        // False without a uri; otherwise compares with the host's current uri, so the listener
        // must be set.
        return this.uri != null && !this.uri.equals(this.listener.getCurrentUri());
    }

    /**
     * Hook on the main thread with the exception that doPreload threw.
     */
    protected void onPreloadError(Exception exc) {
    }

    /**
     * Hook on the main thread after doPreload finished without an exception.
     */
    protected void onPreload() {
    }

    protected void closeHost() {
        this.listener.handleBackPress();
    }

    @Override
    public void onPause() {
        Logger.log(getClass().getSimpleName() + " onPause " + this.instanceId);
        super.onPause();
        // Each resume starts a new preload task, so cancelling here means a pause and resume
        // restart preloading from the start.
        dismissRequest();
        for (Dialog dialog : (List<Dialog>) this.dialogs) {
            dialog.dismiss();
        }
        this.dialogs.clear();
        try {
            if (this.preloadTask != null) {
                this.preloadTask.cancelTask(true);
            }
        } catch (Exception e) {
            Logger.logError(getClass(), e);
        }
    }

    protected void refreshViews() {
        // Re-tints the menu, then re-applies the day or night styling to the current view tree.
        refreshMenu();
        ViewHelper.styleView(getView());
    }

    public void onDialogDismissed(int id, Dialog dialog) {
    }

    /**
     * Runs on a background thread through PreloadTask; any exception it throws goes to
     * onPreloadError.
     */
    protected void doPreload() throws Exception {
    }

    public void tintMenu(Menu menu) {
        // The subclass inflates first; a menu icon color of 0 leaves the icons untinted.
        inflateMenu(menu);
        int color = AppSettings.getMenuIconColor();
        if (color != 0) {
            for (int i = 0; i < menu.size(); i++) {
                AppUtils.tintMenuItem(menu.getItem(i), color);
            }
        }
    }

    protected final void refreshMenu() {
        // The host must be an EgcfFragmentActivity; without an activity the call is logged with a
        // stack trace, and with no menu for this fragment nothing happens.
        EgcfFragmentActivity activity = (EgcfFragmentActivity) getActivity();
        if (activity != null) {
            Menu menu = activity.findMenuFor(this);
            if (menu != null) {
                tintMenu(menu);
                return;
            }
            return;
        }
        Logger.log("activity is null in refreshMenu()");
        Logger.logStackTrace();
    }

    @Override
    public void onResume() {
        Logger.log(getClass().getSimpleName() + " onResume " + this.instanceId);
        if (shouldPreload()) {
            // The busy check applies only when the host is an EgcfFragmentActivity; screen 1 is
            // requested only for pages that need the network and while the host is not busy.
            boolean busy = (getActivity() instanceof EgcfFragmentActivity) && ((EgcfFragmentActivity) getActivity()).isBusy();
            if (needsNetwork() && !busy) {
                requestProgressDialog();
            }
            this.preloadTask = new PreloadTask();
            // The serial executor runs preloads one after another, so a slow preload delays any
            // later one.
            this.preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // With a preload, prompts are checked only after success; a failed preload checks
            // none.
            checkPrompts();
        }
        // The banner is created once and kept across resumes until onDestroy reports it removed.
        if (this.banner == null) {
            this.banner = createBanner(this.uri);
            if (this.banner != null) {
                this.listener.onBannerLoaded(this.banner);
            }
        }
        if (!shouldPreload()) {
            // With a preload, onPreloadSuccess refreshes the menu instead.
            refreshMenu();
        }
        if (!this.splashDisabled) {
            this.splashDisabled = true;
            this.listener.setSplashId(getSplashId());
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(getClass().getSimpleName() + " onStop " + this.instanceId);
        this.created = false;
    }

    public void setTrackingDisabled(boolean trackingDisabled) {
        this.trackingDisabled = trackingDisabled;
    }

    protected void updateTitleFromUri(Uri uri) {
        if (uri != null) {
            String title = uri.getQueryParameter("title");
            if (!TextUtils.isEmpty(title)) {
                applyTitle(title);
            }
        }
    }

    /**
     * Null becomes an empty title; nothing is sent before a listener is attached.
     */
    protected void applyTitle(String text) {
        if (this.listener != null) {
            if (text == null) {
                text = "";
            }
            this.listener.onFragmentTitle(this, text);
        }
    }

    protected void showDialog(Dialog dialog) {
        // Kept in the list so that onPause closes it.
        this.dialogs.add(dialog);
        dialog.show();
    }

    public void requestAction(int id) {
        requestScreen(id, null);
    }

    /**
     * Asks the host to show screen id for this fragment; requestAction passes no arguments.
     */
    public void requestScreen(int id, Bundle args) {
        Logger.log(getClass().getSimpleName() + " show request: " + this.instanceId + " " + id);
        this.listener.showFragment(this, id, args);
    }

    protected void showInstallDialog(Target target) {
        // The install button opens the browser install uri through the host; OK only closes the
        // dialog. The dialog is not added to the dialogs list, so onPause leaves it open.
        AlertDialog dialog = new AlertDialog.Builder(getSafeContext()).setMessage(R.string.browser_missing).setTitle(R.string.browser_missing_title).setNegativeButton(R.string.browser_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BaseWebFragment2.this.listener.openExternal(IntentUris.getBrowserInstallUri());
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Synchronized on the fragment; every call reaches the host, whether or not a screen was
     * requested.
     */
    public final synchronized void dismissRequest() {
        Logger.log(getClass().getSimpleName() + " dismiss request: " + this.instanceId);
        this.listener.onFragmentDismiss(this);
    }

    public void requestProgressDialog() {
        requestAction(1);
    }

    public void checkPrompts() {
        // showInitialPrompt runs first and has side effects: when it shows the startup message,
        // the regular prompt is skipped on that call. Prompt 14 is requested only when
        // canShowPrompt allows it and the prompt manager reports a prompt as due.
        if (!showInitialPrompt() && canShowPrompt() && PromptManager.getInstance().isPromptDue()) {
            requestAction(14);
            schedulePromptTimeout();
        }
    }

    // Runs only once per app process.
    public boolean showInitialPrompt() {
        if (EyeGuideCFApp.startupPromptChecked) {
            return false;
        }
        EyeGuideCFApp.startupPromptChecked = true;
        if (PromptManager.getInstance().getStartupMessage() == null) {
            return false;
        }
        requestAction(23);
        scheduleStartupMessageTimeout();
        return true;
    }

    protected void showView(View view) {
        if (view != null && view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return false to hold back the regular prompt.
     */
    public boolean canShowPrompt() {
        return true;
    }

    protected void setTextAsync(Handler handler, final View view, final String text) {
        // Nothing is posted without a view or handler; on the handler's thread, null or empty text
        // hides the view, and other text shows it and sets it.
        if (view != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(text)) {
                        view.setVisibility(View.GONE);
                        return;
                    }
                    view.setVisibility(View.VISIBLE);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(text);
                    } else if (view instanceof Button) {
                        ((Button) view).setText(text);
                    }
                }
            });
        }
    }

    public void onBeforeLoad() {
    }

    public void onAfterLoad() {
    }

    protected FloatingActionButton createFloatingButton(LayoutInflater layoutInflater, RelativeLayout relativeLayout, int containerId, View.OnClickListener onClickListener) {
        // The container with containerId must exist inside relativeLayout; the button is inflated
        // without being attached, then added to that container and shown with the given click
        // listener.
        ViewGroup viewGroup = relativeLayout.findViewById(containerId);
        FloatingActionButton floatingActionButton = (FloatingActionButton) layoutInflater.inflate(R.layout.floating_button, viewGroup, false);
        if (floatingActionButton != null) {
            viewGroup.addView(floatingActionButton);
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(onClickListener);
        }
        return floatingActionButton;
    }

    protected void cancelPreload() {
        if (this.preloadTask != null) {
            this.preloadTask.cancelTask(true);
        }
    }

    /**
     * Implemented by the host activity; onAttach rejects any host that does not implement it.
     */
    public interface Listener {
        String resolveString(TabController.TabType type);

        Uri getCurrentUri();

        void onFragmentDismiss(BaseWebFragment2 fragment);

        Context getContext();

        void onBannerLoaded(Banner banner);

        ListAdapter getListAdapter();

        void markForReload(Uri uri);

        int getSelectedPosition();

        void onBannerRemoved(Banner banner);

        void showFragment(BaseWebFragment2 fragment, int id, Bundle bundle);

        boolean isBusy();

        Uri getStartUri();

        void openExternal(Uri uri);

        void setUpListener(UUID instanceId, View.OnClickListener listener);

        void setToolbarClickListener(View.OnClickListener listener);

        void setSubtitle(String message);

        void onFragmentTitle(Fragment fragment, String title);

        void setSplashId(String splashId);

        boolean handleBackPress();

        void showList(Uri uri, ListAdapter adapter, int position);

        void setChromeHidden(boolean hidden);

        void openInBrowser(String url);
    }

    /**
     * Raw AsyncTask whose result is either null for success or the exception doPreload threw.
     */
    protected final class PreloadTask extends AsyncTask {
        // Set once cancelled, so that no result is delivered afterwards.
        private boolean cancelled = false;

        public PreloadTask() {
        }

        /**
         * Setting the flag first means deliverResult drops the result even if onPostExecute still
         * runs.
         */
        public boolean cancelTask(boolean mayInterruptIfRunning) {
            cancelled = true;
            return super.cancel(mayInterruptIfRunning);
        }

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                BaseWebFragment2.this.doPreload();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        protected void deliverResult(Exception exc) {
            if (!cancelled) {
                if (exc != null) {
                    BaseWebFragment2.this.onPreloadFailed(exc);
                } else {
                    BaseWebFragment2.this.onPreloadSuccess();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always null or an Exception, as doInBackground returns nothing else.
            deliverResult((Exception) result);
        }
    }
}
