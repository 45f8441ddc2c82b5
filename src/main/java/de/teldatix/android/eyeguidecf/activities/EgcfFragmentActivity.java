/*
 * Runs the app's main screen: a tab bar with one or two fragment panes. Phones and portrait
 * screens use a single left pane; screens over 6.5 inches in landscape get a left and a right
 * pane. Links pass through openExternal, and pages reach the panes through setViewForDescriptors.
 * Each shown page, or pair of pages, is pushed onto historyStack as a HistoryEntry of
 * PageDescriptors, capped at 30 entries. handleBackPress pops that stack, popHistory replays it,
 * and the instance state saves and restores it. initializeUi restores the history, resetUI builds
 * the layout, tabs and banners, and handleStartIntent opens the launch link or the start page; a
 * configuration change rebuilds the layout and redisplays the top entry with configChanging set,
 * so nothing new is pushed. onResume starts the kiosk timers and the feed, favorites and session
 * listeners that drive the tab badges, and onPause cancels or unregisters them again.
 */
package de.teldatix.android.eyeguidecf.activities;

import app.util.CalendarUtils;
import app.util.DataStore;
import app.util.DeepLinkHandler;
import app.util.DeviceInfo;
import app.util.HistoryEntry;
import app.util.IdUtils;
import app.util.IntentUris;
import app.util.PageDescriptor;
import app.util.ViewHelper;

import ui.TabHighlightView;
import ui.TransitionFragment;

import account.ConnectionListener;
import account.KioskLocationManager;
import account.LectureAuth;
import account.MatchmakingAuth;
import account.SyncManager;

import badges.FavoritesRepository;
import badges.FeedCount;

import app.event.data.EventRepository;

import app.common.InterestDisplayType;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.content.VersionProvider;
import de.teldatix.android.eyeguidecf.views.BannerView;

import feed.FeedItem;
import feed.FeedQuery;

import app.core.AppSettings;
import app.core.Logger;

import base.BaseActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import favorites.FavoriteItem;

import player.PlayerControl;

import manager.BannerManager;
import manager.LoadListener;
import manager.PushNotifier;
import manager.RssFeedManager;
import manager.ServerFlavor;

import shared.HallParser;
import shared.SharedElementInfo;

import tabs.Banner;
import tabs.TabController;

import app.matchmaking.AppState;
import app.matchmaking.CallFragment;
import app.matchmaking.ChangeListener;
import app.matchmaking.DetailFragment;
import app.matchmaking.LifecycleListener;
import matchmaking.ResultFragment;

import app.web.BaseWebFragment;
import app.web.BaseWebFragment2;
import web.ContentFragment;
import app.web.EmptyFragment;
import app.web.IntroWebFragment;
import app.web.ClickableFragment;
import app.web.ListFragment;
import app.web.OnKeyDownListener;
import app.web.SearchFragment;
import app.web.MapWebFragment;

import widgets.Toaster;
import adapters.HeaderAdapterWrapper;
import company.CompanyInfo;
import dialogs.InfoDialog;
import dialogs.PermissionDialog;
import geofence.GeofenceRegistrar;

import reader.ReaderFragment;

import app.reservation.ReservationService;

import api.SessionManager;

import app.event.model.Event;

/**
 * Registers itself with SyncManager, RssFeedManager and AppState in onResume and with
 * BannerManager in resetUI, and pane fragments call back into it through
 * BaseWebFragment2.Listener; several of those callbacks only refresh a tab badge, and some have
 * empty bodies.
 */
public class EgcfFragmentActivity extends BaseActivity
        implements BaseWebFragment2.Listener, View.OnClickListener, BannerManager.BannerListener,
        ConnectionListener, LoadListener, ChangeListener, LifecycleListener {

    /**
     * Overlay container that setBusy shows while busy and hides otherwise; setLeftFragment hides
     * it each time a new left fragment is installed.
     */
    private ViewGroup contentContainer;
    /**
     * Adapter handed over by showList and served back through getListAdapter; resetListAdapter
     * clears it on each openExternal call and each history back step, so it only survives for the
     * page that showList opens.
     */
    ListAdapter listAdapter;
    /**
     * Position within listAdapter, already mapped past header rows when the adapter had headers;
     * -1 after resetListAdapter.
     */
    int listPosition;
    /**
     * Fragment that asked for the current dialog through showFragment; createDialog delegates to
     * it first, and onFragmentDismiss clears it when that same fragment is dismissed.
     */
    BaseWebFragment2 dialogRequester;
    /**
     * Local-broadcast receiver created once by registerShutdownReceiver and unregistered in
     * onDestroy.
     */
    ShutdownReceiver shutdownReceiver;
    private final boolean supportsSplit;
    private Toolbar mainToolbar;
    private Toolbar rightToolbar;
    /**
     * Drawer fields are set only by initDrawer, which runs for the tablet layout; elsewhere
     * drawerLayout stays null, which setViewForDescriptors checks before closing the drawer.
     */
    DrawerLayout drawerLayout;
    /**
     * Kiosk banner at the top; while it is visible, showBanner and setBottomBannerVisibility keep
     * the bottom banner hidden.
     */
    BannerView topBanner;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Bottom banner bound to BannerManager in resetUI; its loaded state feeds
     * updateBannerFromIntent.
     */
    BannerView bottomBanner;
    /**
     * Fragments now installed in the right (detail) and left (main) panes; in the single-pane
     * layout rightFragment stays null after resetUI, because only the left pane is filled there.
     */
    protected Fragment rightFragment;
    protected Fragment leftFragment;
    /**
     * Support fragment manager, assigned in initializeUi before resetUI runs its first
     * transaction.
     */
    protected FragmentManager fragmentManager;
    /**
     * Launcher for the exact-alarm settings screen, registered in onCreate; its result reaches
     * onAlarmSettingsResult.
     */
    private ActivityResultLauncher alarmSettingsLauncher;
    /**
     * Display rotation recorded in initializeUi and onConfigurationChanged before the tabs are
     * built; -1 until then, which initTabs handles like a sideways rotation.
     */
    private int lastRotation;
    /**
     * Set when the kiosk advert countdown fires; while true, user interaction no longer restarts
     * the idle timer. startKioskTimer clears it.
     */
    private boolean kioskAdShown;
    /**
     * Navigation history as a raw Stack of HistoryEntry; each entry holds one descriptor, or two
     * with the primary below the secondary. Capped at maxHistorySize, saved under egcf-history in
     * onSaveInstanceState and rebuilt in initializeUi.
     */
    private Stack historyStack;
    /**
     * Tab that the current page belongs to; setViewForDescriptors resolves it, and highlightTab,
     * updateToolbarVisibility and getCurrentUri read it.
     */
    private TabController.TabType currentTab;
    private TextView titleView;
    private Banner currentBanner;
    private LinearLayout leftToolbarContainer;
    /**
     * Tab highlighting overlay; stays null when no tab has a highlight asset, and becomes null
     * again after closeTabHighlight removed it.
     */
    private TabHighlightView tabHighlight;
    /**
     * True while the highlight overlay is attached; isSplashVisible reports it.
     */
    private boolean tabHighlightShown;
    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * TabType to TabController map rebuilt by initTabs. hasTab, badges, tab selection and the
     * start-page lookup all go through it, so a tab that initTabs dropped, such as the QR scanner
     * without a camera, is absent here.
     */
    private HashMap tabControllers;
    /**
     * Tag strings of the tabs in bar order, appended by addTab; resetUI uses its size to select
     * the last tab.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList tabTags;
    /**
     * Number of tabs after filtering, used as the divisor for the tab width.
     */
    private int tabCount;
    /**
     * Upper bound for historyStack; when the stack is full, setViewForDescriptors drops the oldest
     * entry before pushing.
     */
    private final int maxHistorySize;
    /**
     * First step of the press-back-twice-to-exit rule in handleBackPress; setViewForDescriptors
     * resets it on every navigation.
     */
    private boolean backPressedOnce;
    /**
     * Link returned with request code 6; processStartup opens it on the following resume and
     * clears it.
     */
    private String pendingLink;
    /**
     * Set when a result for request 5 or 6 arrives. onRestart then skips the banner restart, and
     * onBannerLoaded only re-shows a reloaded current banner. setViewForDescriptors and
     * initializeUi clear it.
     */
    private boolean pendingResult;
    /**
     * True when resetUI chose the two-pane layout; it decides whether setViewForDescriptors fills
     * one pane or two.
     */
    private boolean masterDetailLayout;
    /**
     * System.nanoTime taken in onStart; onStop adds the elapsed whole seconds to the stored usage
     * time.
     */
    private long startTimeNanos;
    /**
     * Set by onConfigurationChanged for the single redisplay that follows. While it is set,
     * setViewForDescriptors neither compares against history nor pushes to it, and it clears the
     * flag at the end.
     */
    private boolean configChanging;
    /**
     * Routes main-toolbar menu clicks to the left pane fragment; setupToolbar installs it after
     * each left-pane change.
     */
    private final Toolbar.OnMenuItemClickListener leftMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return leftFragment != null && ((BaseWebFragment2) leftFragment).onMenuItemSelected(item);
        }
    };
    /**
     * Counterpart for the right toolbar and the right pane fragment.
     */
    private final Toolbar.OnMenuItemClickListener rightMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return rightFragment != null && ((BaseWebFragment2) rightFragment).onMenuItemSelected(item);
        }
    };
    /**
     * True while setChromeHidden has hidden the chrome; onConfigurationChanged then only calls
     * super and keeps the current views.
     */
    private boolean fullscreen;
    /**
     * Listener that a fragment registers through setToolbarClickListener; clicks on the toolbar
     * container are forwarded to it, and nothing happens while it is null.
     */
    private View.OnClickListener toolbarClickListener;
    /**
     * Kiosk idle countdown, plus the advert countdown it starts when it expires; onPause cancels
     * both.
     */
    private CountDownTimer kioskTimer;
    private CountDownTimer kioskAdTimer;
    /**
     * Result of the camera check in initializeUi; without a camera, initTabs removes the QR
     * scanner tab.
     */
    private boolean qrScannerAvailable;
    /**
     * Set by onActivityResult, so the next processStartup handles the returned link instead of
     * pending banner links or the review prompt.
     */
    private boolean activityResultReceived;
    /**
     * Web content version in force when the history was built; onNewIntent clears the history when
     * it sees a different version.
     */
    private long historyVersion;
    /**
     * Forwards tab bar layout changes to updateTabHighlight, so target points follow where the
     * tabs end up. addTabLayoutListener adds it; it is removed once the overlay is attached or
     * reset.
     */
    View.OnLayoutChangeListener tabLayoutListener;

    /**
     * Sets field defaults: a history of at most 30 entries, rotation -1 meaning unknown, and the
     * tab layout listener that delegates to onTabLayoutChanged.
     */
    public EgcfFragmentActivity() {
        supportsSplit = true;
        lastRotation = -1;
        maxHistorySize = 30;
        backPressedOnce = false;
        configChanging = false;
        tabLayoutListener = (v, l, t, r, b, oldL, oldT, oldR, oldB) -> onTabLayoutChanged(v, l, t, r, b, oldL, oldT, oldR, oldB);
    }

    /**
     * Shows a local notification built from the title, message, url and sender query parameters of
     * the link. If parsing the url throws, the notification is still shown, with a null link.
     */
    private void handlePushLocal(Uri uri) {
        String title = uri.getQueryParameter("title");
        String text = uri.getQueryParameter("message");
        String url = uri.getQueryParameter("url");
        String from = uri.getQueryParameter("sender");

        Uri linkUri = null;
        try {
            linkUri = Uri.parse(url);
        } catch (Exception e) {
        }
        PushNotifier.show(title, from, text, linkUri, null, "push_local", 0);
    }

    /**
     * Copies the MATCHMAKING count from FavoritesRepository onto that tab's badge; does nothing
     * once the activity is finishing or when that tab does not exist.
     */
    private void refreshMatchmakingBadge() {
        if (isFinishing()) {
            return;
        }
        TabController.TabType tabId = TabController.TabType.MATCHMAKING;
        if (hasTab(tabId)) {
            setTabBadgeCount(tabId, FavoritesRepository.getInstance().getCount(tabId));
        }
    }

    /**
     * Places each highlight target on the centre of its tab in window coordinates: a tab at x 200
     * with width 120 gives x = round(200 + 60) = 260. Does nothing when there is no overlay or
     * when it already reports that it is showing.
     */
    private void updateTabHighlight() {
        if (tabHighlight == null || tabHighlight.isShowing()) {
            return;
        }
        boolean updated = false;
        for (TabHighlightView.Target target : tabHighlight.getTargetList()) {
            TabController.TabType tabId = (TabController.TabType) target.getTag();
            TabController tc = (TabController) tabControllers.get(tabId);
            int tabIndex = tc.getIndex();
            View child = tabWidget.getChildTabViewAt(tabIndex);
            int[] loc = new int[2];
            child.getLocationInWindow(loc);
            int x = Math.round(loc[0] + child.getWidth() * 0.5f);
            int y = Math.round(loc[1] + child.getHeight() * 0.5f);
            Point point = new Point(x, y);
            // A centre of (0, 0) means the tab has not been laid out yet, so the target keeps its
            // earlier point.
            if (point.x != 0 || point.y != 0) {
                target.setPoint(point);
                updated = true;
            }
        }
        // On the first pass the overlay is added as the topmost child of the content view and the
        // layout listener is dropped. Tapping a target then switches to that tab, and closing
        // selects the start tab. Later passes only redraw when a point moved.
        if (tabHighlight.getParent() == null) {
            ViewGroup group = findViewById(android.R.id.content);
            group.addView(tabHighlight, group.getChildCount());
            tabHighlightShown = true;
            tabHighlight.requestLayout();
            tabHighlight.setOnCloseListener(() -> closeTabHighlight(group));
            tabWidget.removeOnLayoutChangeListener(tabLayoutListener);
            tabHighlight.setOnTargetSelectedListener(new TabHighlightView.OnTargetSelectedListener() {
                @Override
                public void onTargetSelected(Object selection) {
                    TabController.TabType tabType = (TabController.TabType) selection;
                    selectTab(tabType);
                }
            });
        } else if (updated) {
            tabHighlight.invalidate();
        }
    }

    /**
     * Routes the launch intent or a new intent. A VIEW link is tried as a tagged code first.
     * App-scheme links are then either special hosts handled here (test config, local push, a
     * repeated call) or are opened normally. Without a usable link, the history is left as it is
     * or its top entry is shown again.
     */
    private void handleStartIntent(Intent intent, boolean invalidate) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null && handleTaggedUri(uri.toString(), false)) {
                    Logger.info("handleQRCode: " + uri);
                } else if (uri != null && IntentUris.isAppScheme(uri.getScheme())) {
                    Logger.info("handleStartIntent: " + uri);
                    // Test and local-push links are consumed here and add nothing to history. A
                    // call link is ignored while a CallFragment is already in the left pane;
                    // otherwise it is opened like any other link.
                    if (uri.getHost().equals(getString(R.string.test_host))) {
                        handleTestConfig(uri);
                        return;
                    } else if (uri.getHost().equals(getString(R.string.push_local_host))) {
                        handlePushLocal(uri);
                        return;
                    } else if (uri.getHost().equals(getString(R.string.call_host))) {
                        if (leftFragment instanceof CallFragment) {
                            Logger.info("ignoring another incoming call while in call ");
                            return;
                        }
                    }
                    // Records which source delivered the link (beacon, geofence, push or timed
                    // notification) before it is opened. Each extra is checked on its own, so
                    // several can be recorded for one link.
                    if (intent.getExtras() != null) {
                        String beaconActionId = intent.getExtras().getString("beaconActionId");
                        if (beaconActionId != null) {
                            DataStore.getInstance().recordBeacon(beaconActionId, uri.toString());
                        }

                        String geofenceActionId = intent.getExtras().getString("geofenceActionId");
                        if (geofenceActionId != null) {
                            DataStore.getInstance().recordGeofence(geofenceActionId, uri.toString());
                        }

                        String pushActionId = intent.getExtras().getString("PUSH_RECEIVER_EXTRA__ACTION_ID");
                        if (pushActionId != null) {
                            DataStore.getInstance().recordPush(pushActionId, uri.toString());
                        }

                        String timedActionId = intent.getExtras().getString("EXTRA_TIMED_NOTIFICATION_ID");
                        if (timedActionId != null) {
                            DataStore.getInstance().recordTimedNotification(timedActionId, uri.toString());
                        }
                    }
                    // When opening the link added no history entry, for instance because it was
                    // handed to another app, the start page is opened as well, so the screen has a
                    // base page.
                    openExternal(uri);
                    if (historyStack.isEmpty()) {
                        openExternal(getStartUri());
                    }
                    return;
                }
            }
        }
        // Without a link, an empty history opens the start page. With restored history, popHistory
        // shows its top entry again, and setViewForDescriptors normally pushes it back.
        if (historyStack.isEmpty()) {
            openExternal(getStartUri());
        } else if (invalidate) {
            popHistory(null);
        }
    }

    /**
     * Listens to tab bar layout only while the showTabHighlighting flag is still true;
     * closeTabHighlight sets it to false, so later launches skip the overlay.
     */
    private void addTabLayoutListener() {
        if (EyeGuideCFApp.getInstance().getBoolean("showTabHighlighting", true)) {
            tabWidget.addOnLayoutChangeListener(tabLayoutListener);
        }
    }

    /**
     * Rebuilds the tab bar from the configured controllers. Each tab's width is the screen extent
     * divided by the tab count, clamped to 60–100 dp. Example: 1080 px, density 2.75 and five tabs
     * give 216 px, which lies between 165 and 275 and is used as is. Rotation 0 or 180 divides
     * widthPixels; any other value, including the initial -1, divides heightPixels.
     */
    @SuppressWarnings("unchecked")
    private void initTabs() {
        Logger.info("initTabs");
        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();
        tabTags = new ArrayList<>();
        tabWidget = findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(null);
        DisplayMetrics displayMetrics = EyeGuideCFApp.getInstance().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        List<TabController> tabControllers = loadTabControllers();
        Iterator<TabController> iterator = tabControllers.iterator();
        while (iterator.hasNext()) {
            TabController c = iterator.next();
            if (c.getType() == TabController.TabType.QRSCANNER && !qrScannerAvailable) {
                iterator.remove();
            }
        }
        tabCount = tabControllers.size();
        // The map object is kept across rebuilds but cleared, so a tab missing from the new
        // configuration also disappears from hasTab.
        if (this.tabControllers == null) {
            this.tabControllers = new HashMap(tabCount);
        }
        this.tabControllers.clear();
        float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, EyeGuideCFApp.getInstance().getDisplayMetrics());
        float maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, EyeGuideCFApp.getInstance().getDisplayMetrics());
        float tabWidth;
        if (lastRotation == Surface.ROTATION_0 || lastRotation == Surface.ROTATION_180) {
            tabWidth = Math.min(Math.max((width * 1.0f) / tabCount, minWidth), maxWidth);
        } else {
            tabWidth = Math.min(Math.max((height * 1.0f) / tabCount, minWidth), maxWidth);
        }
        // The feed name is reset first, then taken from the feed parameter of an RSS tab; with
        // several RSS tabs, the last one that has a feed parameter wins.
        RssFeedManager.getInstance().setFeedName(null);
        for (int i = 0; i < tabControllers.size(); i++) {
            TabController c = tabControllers.get(i);
            // The index is the tab's position in the bar; badges and highlight targets find the
            // tab view by it.
            c.setIndex(i);
            addTab(c, tabWidth, 0, TabController.iconFor(c.getType()));
            if (c.getType() == TabController.TabType.RSS) {
                String feed = c.getUri().getQueryParameter("feed");
                if (feed != null) {
                    RssFeedManager.getInstance().setFeedName(feed);
                }
            }
            // Called for every tab; only tabs with a highlight asset are added to the overlay.
            showTabHighlight(c.getType());
            // The indicator just added is the last child. Its click goes to onClick, which calls
            // selectTab and so loads the tab's page rather than only switching the TabHost.
            tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getTabCount() - 1).setOnClickListener(this);
        }
    }

    /**
     * Shows the remembered banner again with its stored visible and loaded state. Without one it
     * passes a null id, which hides the bottom banner.
     */
    private void updateBanner() {
        Banner currentBanner = this.currentBanner;
        if (currentBanner != null) {
            showBanner(currentBanner.getId(), currentBanner.getDestination(), currentBanner.getTitle(), currentBanner.isVisible(), currentBanner.isLoaded());
        } else {
            updateBannerFromIntent(null, null, null);
        }
    }

    /**
     * Case-insensitive suffix test for Word, Excel and PowerPoint files: report.DOCX and sheet.xls
     * match, notes.pdf does not. path must not be null.
     */
    public static boolean isOfficeDocument(String path) {
        String file = path.toLowerCase();
        return file.endsWith(".docx") || file.endsWith(".doc") ||
                file.endsWith(".xls") || file.endsWith(".xlsx") ||
                file.endsWith(".ppt") || file.endsWith(".pptx");
    }

    /**
     * Permission callback from TimedNotificationManager; only a result of 1 brings the alarm
     * permission dialog back up.
     */
    private void onAlarmPermissionResult(int result) {
        if (result == 1) {
            showAlarmPermissionDialog();
        }
    }

    /**
     * Opens the start drawer when it is closed and closes it when it is open.
     */
    private void toggleDrawer(View v) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void onTabLayoutChanged(View view, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        updateTabHighlight();
    }

    /**
     * Runs on the UI thread after loadFavorites: replaces the favorites, then refreshes the
     * matchmaking badge.
     */
    private void onFavoritesLoaded(List favorites) {
        updateFavorites(favorites);
        refreshMatchmakingBadge();
    }

    /**
     * Fetches favorites on the calling thread, which onStart starts as a new thread, and posts the
     * result to the UI thread because badges touch views.
     */
    private void loadFavorites() {
        List favorites = SyncManager.getInstance().getFavorites();
        runOnUiThread(() -> onFavoritesLoaded(favorites));
    }

    private void dispatchToolbarClick(View v) {
        if (toolbarClickListener != null) {
            toolbarClickListener.onClick(v);
        }
    }

    /**
     * Shows the count in the tab's badge view when it is above zero, and hides the badge for zero
     * or negative counts; a tab whose indicator has no badge view is skipped.
     */
    private void setTabBadge(int index, int count) {
        TextView textView = tabHost.getTabWidget().getChildAt(index).findViewById(R.id.badge);
        if (textView != null) {
            if (count > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(Integer.toString(count));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On confirmation, opens the system page for scheduling exact alarms, addressed to this
     * package; the outcome arrives in onAlarmSettingsResult.
     */
    private void requestExactAlarmPermission(boolean ok) {
        if (ok) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getPackageName()));
            alarmSettingsLauncher.launch(intent);
        }
    }

    /**
     * Marks the app as reviewed once the review flow completes, so checkReviewPrompt stops asking.
     */
    private static void onReviewComplete(Task task) {
        Logger.info("review done");
        AppSettings.setReviewed(true);
    }

    private static void onReviewError(Exception e) {
        Logger.info("launchReviewFlow failed");
    }

    /**
     * Second step of requestReview: with a ReviewInfo from the request, launches the in-app review
     * flow; a failed request is only logged.
     */
    private void onReviewRequested(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            Logger.info("review request successful");
            manager.launchReviewFlow(this, (ReviewInfo) task.getResult())
                    .addOnCompleteListener(t -> onReviewComplete(t))
                    .addOnFailureListener(e -> onReviewError(e));
        } else {
            Logger.info("requestTask failed");
        }
    }

    private static void onReviewRequestError(Exception e) {
        Logger.info("requestReviewFlow failed");
    }

    /**
     * Removes the overlay, selects the configured start tab if it exists, and clears
     * showTabHighlighting so the overlay is not shown again.
     */
    private void closeTabHighlight(ViewGroup group) {
        group.removeView(tabHighlight);
        tabHighlight = null;
        String tabType = getStartControllerType();
        TabController.TabType tabId = parseTabType(tabType);
        TabController c = (TabController) tabControllers.get(tabId);
        if (c != null) {
            selectTab(c.getType());
        }
        tabHighlightShown = false;
        EyeGuideCFApp.getInstance().setFlag("showTabHighlighting", false);
    }

    /**
     * Tints the icon of the tab whose tag matches tabType orange and all others white, and makes
     * that tab current. Tags are compared with the type name, ignoring case. Null, empty or absent
     * tab types are logged and ignored.
     */
    private void highlightTab(TabController.TabType tabType) {
        if (tabType == null || TextUtils.isEmpty(tabType.toString()) || !hasTab(tabType)) {
            try {
                Logger.info("invalid tab: " + tabType);
            } catch (Exception e) {
            }
            return;
        }
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            View curView = tabWidget.getChildAt(i);
            ImageView imageView = curView.findViewById(R.id.image1_ena);
            Drawable res = null;
            if (imageView != null) {
                res = imageView.getDrawable();
            }
            if (res != null) {
                if (curView.getTag().toString().equalsIgnoreCase(tabType.toString())) {
                    res.setColorFilter(null);
                    res.setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_IN);
                    tabHost.setCurrentTab(i);
                } else {
                    res.setColorFilter(null);
                    res.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
                res.invalidateSelf();
            }
        }
    }

    /**
     * When the user granted the permission and timed notifications exist, TimedNotificationManager
     * schedules all of them again.
     */
    private void onAlarmSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && TimedNotificationManager.hasScheduledNotifications()) {
            TimedNotificationManager.rescheduleAll();
        }
    }

    /**
     * Loads a tab's page. The map tab may carry over the selection of the map page on top of
     * history (see buildMapUri); every other tab uses its own uri. Passing the tab makes
     * setViewForDescriptors use it as currentTab instead of deriving one from the uri.
     */
    private void selectTab(TabController.TabType tabType) {
        Uri mapUri = buildMapUri(tabType);
        PageDescriptor pageDesc = new PageDescriptor(mapUri != null ? mapUri :
                ((TabController) tabControllers.get(tabType)).getUri(), null);
        setViewForDescriptors(pageDesc, null, null, tabType);
        tabHost.setCurrentTabByTag(tabType.toString());
        updateToolbarVisibility();
    }

    /**
     * Rebuilds the toolbar menu for the fragment now in its pane: the old menu is cleared, a
     * BaseWebFragment2 with a positive menu id gets its menu inflated, and clicks go to the given
     * listener.
     */
    private void setupToolbar(Toolbar toolbar, Fragment fragment, Toolbar.OnMenuItemClickListener listener) {
        if (toolbar != null) {
            toolbar.getMenu().clear();
            if (fragment != null && fragment instanceof BaseWebFragment2) {
                int menuId = ((BaseWebFragment2) fragment).getMenuId();
                if (menuId > 0) {
                    toolbar.inflateMenu(menuId);
                }
            }
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Undoes the listener registrations made in onResume; called from onPause.
     */
    private void unregisterListeners() {
        SyncManager.getInstance().removeListener(this);
        RssFeedManager.getInstance().removeListener(this);
        AppState.getInstance().removeChangeListener(this);
        AppState.getInstance().removeLifecycleListener(this);
    }

    /**
     * Strips reload=true from a history descriptor once the pane fragment was created for exactly
     * that uri, so returning to the page later does not reload it again.
     */
    private void removeReloadParam(PageDescriptor pageDesc, Fragment fragment) {
        Uri uri = pageDesc.getUri();
        if (fragment != null) {
            if (uri.getBooleanQueryParameter("reload", false)) {
                if (fragment.getArguments() != null) {
                    Uri currentUri = Uri.parse(fragment.getArguments().getString("uri"));
                    if (currentUri.equals(uri)) {
                        Uri resetUri = IntentUris.removeQueryParam(uri, "reload");
                        pageDesc.setUri(resetUri);
                    }
                }
            }
        }
    }

    /**
     * Forgets the list that showList handed over; -1 means no selection.
     */
    private void resetListAdapter() {
        listAdapter = null;
        listPosition = -1;
    }

    /**
     * Tears down both panes and inflates the layout for the orientation: screens over 6.5 inches
     * in landscape get the two-pane layout, everything else the single-pane tab layout. All view
     * fields are looked up again because setContentView replaced the view tree, and the tabs and
     * banners are rebuilt.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void resetUI(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug(getClass(), "resetUI portrait");
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(getClass(), "resetUI landscape");
        }
        int reqOrientation = this.getRequestedOrientation();
        if (reqOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Logger.debug(getClass(), "requested orientation portrait (resetUI)");
        } else if (reqOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
            Logger.debug(getClass(), "requested orientation full user (resetUI)");
        }
        // The fragments are removed and the fields cleared before the new layout is inflated, so
        // setViewForDescriptors later adds fresh fragments into the new containers.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        float screenInches = DeviceInfo.getScreenInches();
        if (leftFragment != null) {
            fragmentTransaction.remove(leftFragment);
            setLeftFragment(null);
        }
        if (rightFragment != null) {
            fragmentTransaction.remove(rightFragment);
            setRightFragment(null);
        }
        fragmentTransaction.commit();
        // Example: a 10-inch tablet in landscape gets master_detail_dual; the same tablet in
        // portrait, or a 6-inch phone in either orientation, gets activity_main.
        if (screenInches > 6.5f && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.master_detail_dual);
            masterDetailLayout = true;
            Logger.info("using master_detail_dual");
        } else {
            setContentView(R.layout.activity_main);
            Logger.info("using tabs activity");
            masterDetailLayout = false;
        }
        topBanner = findViewById(R.id.banner_top);
        // A kiosk top banner is shown only when kioskTopBannerId is set and its images load; while
        // it is visible, the bottom banner is suppressed.
        final String topBannerId = EyeGuideCFApp.getInstance().getString("kioskTopBannerId");
        final String topBannerDestination = EyeGuideCFApp.getInstance().getString("kioskTopBannerDestination");
        if (!TextUtils.isEmpty(topBannerId)) {
            try {
                DataStore.getInstance().prepareBanner(topBannerId, null);
            } catch (Exception e) {
                Logger.logException(e);
            }
            final BannerManager.BannerConfig bannerConfig = new BannerManager.BannerConfig(topBannerId, topBannerDestination, null);
            topBanner.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The destination and optional title are picked by the index of the
                            // image currently shown, so they must be in the same order as the
                            // banner images.
                            int index = topBanner.getCurrentIndex();
                            try {
                                DataStore.getInstance().recordBannerClick(bannerConfig.destinations[index], bannerConfig.id);
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            openLink(bannerConfig.titles != null ? bannerConfig.titles[index] : null, bannerConfig.destinations[index]);
                        }
                    }
            );
            File[] banners = BannerManager.getInstance().getFiles(topBannerId);
            if (topBanner.loadImages(banners, 0)) {
                topBanner.setVisibility(View.VISIBLE);
            }
        }
        bottomBanner = findViewById(R.id.indicator);
        // BannerManager drives the bottom banner with this activity as its listener.
        BannerManager.getInstance().bindView(bottomBanner, this);
        LinearLayout tabs = findViewById(R.id.tabs_layout);
        if (tabs != null) {
            // Enables animation of child size and position changes in the tab row.
            tabs.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        initTabs();
        updateBannerFromIntent(getIntent().getStringExtra("bannerId"),
                getIntent().getStringExtra("bannerDestination"), null);
        // Selects the last tab in bar order as the initial TabHost tab; setViewForDescriptors
        // later highlights the tab of the page actually shown.
        tabHost.setCurrentTab(tabTags.size() - 1);
        mainToolbar = this.findViewById(R.id.action_toolbar);
        rightToolbar = this.findViewById(R.id.sec_toolbar);
        ViewHelper.fixToolbar(mainToolbar);
        ViewHelper.fixToolbar(rightToolbar);
        contentContainer = this.findViewById(R.id.content_container);
        // Clicks anywhere on the toolbar container go to the listener set by the current fragment.
        View toolbarContainer = this.findViewById(R.id.content_toolbar);
        if (toolbarContainer != null) {
            toolbarContainer.setOnClickListener((v) -> {
                dispatchToolbarClick(v);
            });
        }
        titleView = this.findViewById(R.id.toolbar_title);
        leftToolbarContainer = findViewById(R.id.sect_toolbars);
        ImageView appIcon = findViewById(R.id.app_icon);
        // The app icon acts as a home button that opens the start page.
        if (appIcon != null) {
            appIcon.setClickable(true);
            appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openExternal(getStartUri());
                }
            });
        }
        // On the tablet layout the drawer menu replaces the app icon.
        if (EyeGuideCFApp.getInstance().isTabletLayout()) {
            initDrawer();
        }
    }

    /**
     * Looks for an asset named after the tab type in lower case, for example
     * tabbarhighlight_map.html for MAP, and hands the tab to the overlay only when that asset has
     * text. One overlay view is created lazily and shared by all tabs.
     */
    private void showTabHighlight(TabController.TabType tabType) {
        String path = "tabbarhighlight_" + tabType.name().toLowerCase() + ".html";
        String highlight = AssetLoader.INSTANCE.getAssetText(path);
        if (TextUtils.isEmpty(highlight)) {
            return;
        }
        if (tabHighlight == null) {
            tabHighlight = new TabHighlightView(this);
        }
        tabHighlight.show(path, tabType);
    }

    /**
     * Called on user interaction: cancels a pending advert countdown and restarts the idle
     * countdown from its full length. Nothing happens when the kiosk timer was never created.
     */
    private void restartKioskTimer() {
        if (kioskTimer != null) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer = null;
            }
            kioskTimer.cancel();
            kioskTimer.start();
        }
    }

    /**
     * Registers the controller under its type and appends its indicator. With two controllers of
     * the same type, the first stays in the map, but both tabs are added to the bar.
     */
    private void addTab(TabController controller, float width, float height, int icon) {
        TabController.TabType tabId = controller.getType();
        if (!tabControllers.containsKey(tabId)) {
            tabControllers.put(tabId, controller);
        }
        TabHost.TabSpec spec = createTabSpec(tabId, controller.getTabBarTitle(), icon, width, height);
        tabTags.add(tabId.toString());
        tabHost.addTab(spec);
    }

    /**
     * Writes the fragments now shown, and their toolbar titles, back into the top history entry so
     * a later redisplay has them. Runs before the state is saved and before a configuration change
     * rebuilds the panes.
     */
    private void syncHistoryTitles() {
        if (!historyStack.isEmpty()) {
            PageDescriptor primaryDesc;
            PageDescriptor secondaryDesc = null;
            Stack<PageDescriptor> descriptors = ((HistoryEntry) historyStack.peek()).getDescriptors();
            // In the single-pane layout the left pane shows the top descriptor of a pair, so that
            // one receives the left fragment. In two panes the lower descriptor belongs to the
            // left pane and the top one to the right.
            if (descriptors.size() == 2) {
                if (!isMasterDetailLayout()) {
                    primaryDesc = descriptors.peek();
                } else {
                    secondaryDesc = descriptors.peek();
                    primaryDesc = descriptors.elementAt(descriptors.size() - 2);
                }
            } else {
                primaryDesc = descriptors.peek();
            }
            if (primaryDesc != null && leftFragment != null) {
                primaryDesc.setFragment(leftFragment);
                if (mainToolbar.getTitle() != null) {
                    primaryDesc.setTitle(mainToolbar.getTitle().toString());
                }
            }
            if (secondaryDesc != null && rightFragment != null) {
                secondaryDesc.setFragment(rightFragment);
                if (rightToolbar.getTitle() != null) {
                    secondaryDesc.setTitle(rightToolbar.getTitle().toString());
                }
            }
        }
    }

    /**
     * Replaces the FAVORITES source in FavoritesRepository with the given list, which must hold
     * FavoriteItem objects. It binds the source to the HTML favorites tab if present, otherwise to
     * the native favorites tab, and updates that tab's badge.
     */
    @SuppressWarnings("unchecked")
    private void updateFavorites(List updated) {
        FavoritesRepository.getInstance().clear(FavoritesRepository.Source.FAVORITES);
        for (FavoriteItem item : (List<FavoriteItem>) updated) {
            FavoritesRepository.getInstance().add(FavoritesRepository.Source.FAVORITES, item);
        }
        TabController.TabType tabId = TabController.TabType.HTML_FAVORITES;
        if (hasTab(tabId)) {
            FavoritesRepository.getInstance().bind(tabId, FavoritesRepository.Source.FAVORITES);
        } else {
            tabId = TabController.TabType.FAVORITES;
            FavoritesRepository.getInstance().bind(tabId, FavoritesRepository.Source.FAVORITES);
        }
        int count = FavoritesRepository.getInstance().getCount(tabId);
        setTabBadgeCount(tabId, count);
    }

    /**
     * Passes the bottom banner's loaded state as visible, and its negation as loaded, to
     * showBanner; an empty id simply hides the bottom banner.
     */
    private void updateBannerFromIntent(String id, String destinations, String titles) {
        showBanner(id, destinations, titles, bottomBanner.isLoaded(), !bottomBanner.isLoaded());
    }

    /**
     * The bottom banner is shown only for a non-empty id, a display at least 320 px wide and no
     * visible top banner; any other case hides it.
     */
    private void showBanner(String id, String destinations, String titles, boolean visible, boolean loaded) {
        if (!TextUtils.isEmpty(id) && EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels >= 320 && (topBanner == null || topBanner.getVisibility() != View.VISIBLE)) {
            BannerManager.getInstance().show(id, destinations, titles, visible, loaded);
        } else {
            setBottomBannerVisibility(false);
        }
    }

    /**
     * The top banner takes precedence: even a request to show hides the bottom banner while the
     * top one is on screen.
     */
    private void setBottomBannerVisibility(boolean visible) {
        bottomBanner.setVisibility(visible && (topBanner == null || topBanner.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only while the checkFavChanges flag is set and clears it afterwards, so the check
     * happens once per setting. Events with changes, new details or new slides are collected. For
     * ids a and b the uri gets ids=a,b plus the changed-events title, and both a notification and
     * dialog 25 point at it.
     */
    @SuppressWarnings("unchecked")
    private void checkFavoriteChanges() {
        if (!EyeGuideCFApp.getInstance().getFlagValue("checkFavChanges", Boolean.FALSE)) {
            return;
        }
        List<Event> schedule = EventRepository.getEvents();
        ArrayList<String> relevant = new ArrayList<>();
        for (Event item : schedule) {
            if (item.hasChanged() || item.hasNewDetails() || item.hasNewSlides()) {
                relevant.add(item.getId());
            }
        }
        if (!relevant.isEmpty()) {
            String[] query = {"ids", "title"};
            String[] values = {TextUtils.join(",", relevant), getString(R.string.title_changed_events)};
            Uri uri = IntentUris.buildUri(EyeGuideCFApp.getInstance().baseUri, query, values);
            Bundle args = new Bundle();
            args.putParcelable("callUri", uri);
            String message = getString(R.string.message_affected_favorites);
            PushNotifier.show(null, null, message, uri, null, "lecture_change", 0);
            showDialog(25, args);
        }
        EyeGuideCFApp.getInstance().clearFlag("checkFavChanges");
    }

    /**
     * Every new left fragment hides the busy overlay; a ClickableFragment also gets a click
     * handler that returns to the start page.
     */
    private void setLeftFragment(Fragment fragment) {
        this.leftFragment = fragment;
        if (fragment instanceof ClickableFragment) {
            ((ClickableFragment) fragment).setClickListener(() -> openExternal(getStartUri()));
        }
        setBusy(false);
    }

    /**
     * Switches to immersive full screen for content and call fragments, for map and reader
     * fragments while the tab bar is hidden, and in kiosk mode; otherwise the system bars come
     * back. && binds tighter than ||, so the tab bar test applies only to the map and reader
     * cases.
     */
    private void updateSystemUi() {
        if (this.leftFragment instanceof ContentFragment ||
                leftFragment instanceof CallFragment ||
                leftFragment instanceof MapWebFragment && tabWidget.getVisibility() == View.GONE ||
                leftFragment instanceof ReaderFragment && tabWidget.getVisibility() == View.GONE ||
                AppSettings.isKiosk()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void setRightFragment(Fragment fragment) {
        this.rightFragment = fragment;
    }

    /**
     * Registers for AppState lifecycle and change events and asks AppState to refresh;
     * unregisterListeners removes both in onPause.
     */
    private void startSessionListeners() {
        AppState.getInstance().addLifecycleListener(this);
        AppState.getInstance().addChangeListener(this);
        AppState.getInstance().refresh();
    }

    /**
     * Applies the kioskLocation setting to KioskLocationManager, clearing any location set earlier
     * first; an empty setting leaves the current location alone.
     */
    private void applyKioskLocation() {
        String location = EyeGuideCFApp.getInstance().getString("kioskLocation");
        if (!TextUtils.isEmpty(location)) {
            if (KioskLocationManager.getInstance().hasLocation()) {
                KioskLocationManager.getInstance().clear();
            }
            KioskLocationManager.getInstance().setLocation(location);
        }
    }

    /**
     * Tablets may always rotate freely. Phones rotate with the sensor only when one of the pane
     * fragments allows rotation, and are held in portrait otherwise. The tab bar is hidden for a
     * rotatable phone in landscape and for list, content and call fragments; otherwise it is shown
     * if tab bars are enabled and hidden if not.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void updateOrientation() {
        boolean allowsRotation = (leftFragment != null &&
                AppSettings.allowsRotation(leftFragment)) ||
                (rightFragment != null && AppSettings.allowsRotation(rightFragment));
        if (DeviceInfo.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            Logger.debug(getClass(), "set orientation full user (checkOrientation)");
        } else {
            if (allowsRotation) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            Logger.debug(getClass(), "set orientation portrait (checkOrientation)");
        }
        if ((!DeviceInfo.isTablet() && allowsRotation
                && DeviceInfo.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) ||
                leftFragment instanceof ListFragment ||
                leftFragment instanceof ContentFragment ||
                leftFragment instanceof CallFragment) {
            tabWidget.setVisibility(View.GONE);
        } else if (AppSettings.isTabBarEnabled()) {
            tabWidget.setVisibility(View.VISIBLE);
        } else {
            tabWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the right pane in the two-pane layout; the single-pane layout has no pane_right and is
     * skipped. A favorites, lecture or map page on the left beside a right page gives weight 1.
     * Otherwise, any map, event, favorites, lecture or detail host on either side hides the right
     * pane; for example, a map page alone on the left hides it. All other combinations get weight
     * 2.
     */
    private void updateRightPaneWeight(Uri left, Uri right) {
        LinearLayout rightPaneLayout = findViewById(R.id.pane_right);
        if (rightPaneLayout != null) {
            EyeGuideCFApp gcf = EyeGuideCFApp.getInstance();
            if (left != null && right != null &&
                    (left.getHost().equals(gcf.favoritesHtmlHost) ||
                            left.getHost().equals(gcf.lectureHost) ||
                            left.getHost().equals(gcf.mapHost))) {
                ViewGroup.LayoutParams params = rightPaneLayout.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 1;
                }
                findViewById(R.id.pane_right).setVisibility(View.VISIBLE);
            } else {
                if ((left != null && left.getHost().equals(gcf.mapHost)) ||
                        (right != null && right.getHost().equals(gcf.mapHost)) ||
                        (left != null && left.getHost().equals(gcf.eventHost)) ||
                        (right != null && right.getHost().equals(gcf.eventHost)) ||
                        (left != null && left.getHost().equals(gcf.favoritesHtmlHost)) ||
                        (right != null && right.getHost().equals(gcf.favoritesHtmlHost)) ||
                        (left != null && left.getHost().equals(gcf.lectureHost)) ||
                        (right != null && right.getHost().equals(gcf.lectureHost)) ||
                        (left != null && left.getHost().equals(gcf.detailHost)) ||
                        (right != null && right.getHost().equals(gcf.detailHost))) {
                    findViewById(R.id.pane_right).setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams params = rightPaneLayout.getLayoutParams();
                    if (params instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) params).weight = 2;
                    }
                    findViewById(R.id.pane_right).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Registers for feed counts and starts loading; onFeedsLoaded receives the unread counts.
     */
    private void startFeedLoading() {
        RssFeedManager.getInstance().addListener(this);
        RssFeedManager.getInstance().start();
    }

    /**
     * Ignores calls made before the tabs exist or for an index beyond the tab count, then posts
     * the badge change to the UI thread.
     */
    public void updateTabBadge(int index, int count) {
        if (tabHost == null) {
            return;
        } else if ((tabHost.getTabWidget().getChildCount() <= index)) {
            return;
        }
        runOnUiThread(() -> setTabBadge(index, count));
    }

    /**
     * Only on Android 12 (API S) and later. Installs the permission callback, which onStop removes
     * again, and asks for the exact-alarm permission when timed notifications are scheduled but
     * exact alarms are not allowed.
     */
    private void requestAlarmPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        TimedNotificationManager.setPermissionListener((permission) -> onAlarmPermissionResult(permission));
        if (TimedNotificationManager.hasScheduledNotifications()) {
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (!am.canScheduleExactAlarms()) {
                showAlarmPermissionDialog();
            }
        }
    }

    /**
     * Finds the tab's bar index; tab types without a tab are ignored.
     */
    public void setTabBadgeCount(TabController.TabType tabId, int count) {
        TabController c = (TabController) tabControllers.get(tabId);
        if (c != null) {
            updateTabBadge(c.getIndex(), count);
        }
    }

    /**
     * Hides the left toolbar for content, call and intro fragments, and for a reader while the tab
     * bar is hidden. On the current tab's own root page it follows that tab's showNavBar setting;
     * everywhere else it is shown. The right toolbar is hidden only while the right pane holds an
     * EmptyFragment.
     */
    private void updateToolbarVisibility() {
        TabController c = (TabController) tabControllers.get(currentTab);
        boolean leftVisible = true;
        boolean showNavBar = c != null && c.isShowNavBar();
        Uri leftUri = leftFragment != null && leftFragment.getArguments() != null ? Uri.parse(leftFragment.getArguments().getString("uri")) : null;
        Uri currentUri = c != null ? c.getUri() : null;

        if (leftFragment instanceof ContentFragment ||
                leftFragment instanceof CallFragment ||
                leftFragment instanceof IntroWebFragment ||
                leftFragment instanceof ReaderFragment && tabWidget.getVisibility() == View.GONE) {
            leftVisible = false;
        } else if (currentUri != null && currentUri.equals(leftUri)) {
            leftVisible = showNavBar;
        }
        Logger.info("checkToolbarVisibility left visible " + leftVisible);

        leftToolbarContainer.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        if (rightFragment instanceof EmptyFragment) {
            if (rightToolbar != null) {
                rightToolbar.setVisibility(View.GONE);
            }
        } else {
            if (rightToolbar != null) {
                rightToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a tab whose indicator is tagged with the TabType, which onClick and highlightTab read
     * back. Positive sizes are rounded to pixels, so 216.4 becomes 216, and zero keeps the
     * layout's own size, as happens for the height that addTab passes. Every tab points at the
     * shared tabcontent view.
     */
    private TabHost.TabSpec createTabSpec(TabController.TabType id, String title, int image, float width, float height) {
        TabHost.TabSpec spc = tabHost.newTabSpec(id.toString());
        final View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab, tabWidget, false);
        tabIndicator.setTag(id);
        ((TextView) tabIndicator.findViewById(R.id.tabtitle)).setText(title);
        ((ImageView) tabIndicator.findViewById(R.id.image1_ena)).setImageResource(image);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        if (width > 0) {
            layoutParams.width = Math.round(width);
        }
        if (height > 0) {
            layoutParams.height = Math.round(height);
        }
        tabIndicator.setLayoutParams(layoutParams);
        spc.setIndicator(tabIndicator);
        spc.setContent(android.R.id.tabcontent);
        return spc;
    }

    /**
     * The dialog's answer goes to requestExactAlarmPermission.
     */
    private void showAlarmPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog((ok) -> requestExactAlarmPermission(ok));
        dialog.show(getSupportFragmentManager(), "dialog_permission_alarms");
    }

    /**
     * Name of the configured start tab; CATALOG when unset.
     */
    private String getStartControllerType() {
        return EyeGuideCFApp.getInstance().getSettings().getString("startController", TabController.TabType.CATALOG.toString());
    }

    /**
     * Converts an exact enum name to a TabType. Null or empty input gives null, and so does an
     * unknown name, which also logs the exception. Matching is case-sensitive, so catalog yields
     * null while CATALOG works.
     */
    public static TabController.TabType parseTabType(String val) {
        TabController.TabType retVal = null;
        if (!TextUtils.isEmpty(val)) {
            try {
                retVal = TabController.TabType.valueOf(val);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return retVal;
    }

    /**
     * Builds one TabController per map in the controllerInfos array, skipping entries of other
     * types. Returns an empty list when the setting is not an array. An absent showNavBar or
     * slides counts as false, and an unknown controllerType gives a controller with a null type.
     */
    @SuppressWarnings("unchecked")
    private List loadTabControllers() {
        Object controllerInfos = EyeGuideCFApp.getInstance().getSettings().get("controllerInfos");
        List controllers = new ArrayList();
        if (controllerInfos instanceof Object[]) {
            Object[] infos = (Object[]) controllerInfos;
            for (int i = 0; i < infos.length; i++) {
                Object item = infos[i];
                if (item instanceof Map) {
                    Map map = (Map) item;
                    String tabType = (String) map.get("controllerType");
                    String tabTitle = (String) map.get("tabBarTitle");
                    String bgImage = (String) map.get("bgImage");
                    String navBarTitle = (String) map.get("navBarTitle");
                    Object[] bannerList = (Object[]) map.get("bannerList");
                    Object[] dsts = (Object[]) map.get("bannerDestinations");
                    String urlStr = (String) map.get("url");
                    Boolean showNavBar = (Boolean) map.get("showNavBar");
                    Boolean slides = (Boolean) map.get("slides");
                    String slidesTheme = (String) map.get("slidesTheme");
                    String banners;
                    String destinations;
                    // Banner names and destinations are joined with '|' in matching positions.
                    // Names a, b, c with destinations x, y give a|b|c and x|y| with an empty last
                    // slot. Without any destinations the destinations string is null; without
                    // banners both strings are empty.
                    if (bannerList != null && bannerList.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        StringBuilder dstBuilder = new StringBuilder();
                        for (int j = 0; j < bannerList.length; j++) {
                            if (j > 0) {
                                sb.append('|');
                                dstBuilder.append('|');
                            }
                            sb.append(bannerList[j]);
                            if (dsts != null && j < dsts.length) {
                                dstBuilder.append(dsts[j]);
                            }
                        }
                        banners = sb.toString();
                        destinations = dsts != null ? dstBuilder.toString() : null;
                    } else {
                        banners = "";
                        destinations = "";
                    }

                    TabController.TabType type = parseTabType(tabType);
                    TabController c = new TabController(type, tabTitle,
                            banners, destinations, bgImage,
                            navBarTitle, urlStr, Boolean.TRUE.equals(showNavBar), Boolean.TRUE.equals(slides), slidesTheme);
                    controllers.add(c);
                }
            }
        } else {
            Logger.info("no tabControllers!!!");
        }
        return controllers;
    }

    /**
     * Starts the kiosk idle countdown when kioskTimeout is positive. An existing advert countdown
     * is restarted instead, and the idle countdown is left alone; otherwise an existing idle
     * countdown is restarted, or a new one is created. Tick and total length are equal, so only
     * onFinish does work: 120 s gives a single 120000 ms countdown.
     */
    private void startKioskTimer() {
        kioskAdShown = false;
        final long timeoutSec = EyeGuideCFApp.getInstance().getLong("kioskTimeout", -1);
        if (timeoutSec > 0) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer.start();
                Logger.info("Restarted kiosk ad timer");
                return;
            } else if (kioskTimer != null) {
                kioskTimer.cancel();
            } else {
                kioskTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(timeoutSec), TimeUnit.SECONDS.toMillis(timeoutSec)) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // On expiry the kiosk location is applied again. Unless the history holds
                        // exactly one entry, the history is cleared and the start page opened.
                        applyKioskLocation();
                        if (historyStack.size() != 1) {
                            historyStack.removeAllElements();
                            openExternal(getStartUri());
                        }
                        // Then, when kioskAdSpec is set, a second countdown of kioskAdTimeout
                        // seconds (45 by default) shows that advert asset and marks it shown, so
                        // interaction no longer restarts the idle timer.
                        final long timeout = EyeGuideCFApp.getInstance().getLong("kioskAdTimeout", 45);
                        final String adSpec = EyeGuideCFApp.getInstance().getString("kioskAdSpec");
                        if (timeout > 0 && !TextUtils.isEmpty(adSpec)) {
                            kioskAdTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(timeout), TimeUnit.SECONDS.toMillis(timeout)) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    kioskAdShown = true;
                                    String adUrl = BannerManager.getInstance().getAssetPath(adSpec);
                                    CalendarUtils.showBannerAsset(adSpec, adUrl, EgcfFragmentActivity.this);
                                }
                            };
                            kioskAdTimer.start();
                        }
                    }
                };
            }

            kioskTimer.start();
            Logger.info("Started kiosk timer with timeout " + timeoutSec);
        }
    }

    /**
     * Maps a page uri to its tab, for app-scheme uris only. Favorites hosts give the HTML
     * favorites tab if present, otherwise native favorites; the matchmaking host gives MATCHMAKING
     * only when that tab exists. Next come known page file names, then a map host without a path,
     * and finally an exact match with a tab's root uri. Returns null when nothing matches. Results
     * may name tabs that do not exist, which callers check with hasTab.
     */
    private TabController.TabType tabForUri(Uri u) {
        if (u != null && IntentUris.isAppScheme(u.getScheme())) {
            String uriHost = u.getHost();
            EyeGuideCFApp gcf = EyeGuideCFApp.getInstance();
            if (uriHost.equals(gcf.favoritesHost) || uriHost.equals(gcf.favoritesHtmlHost)) {
                TabController.TabType tabId = TabController.TabType.HTML_FAVORITES;
                if (!hasTab(tabId)) {
                    tabId = TabController.TabType.FAVORITES;
                }
                return tabId;
            } else if (uriHost.equals(gcf.matchmakingHost)) {
                TabController.TabType tabId = TabController.TabType.MATCHMAKING;
                if (hasTab(tabId)) {
                    return tabId;
                }
            }
            if (u.getLastPathSegment() != null) {
                if (u.getLastPathSegment().equals("ihome.html")) {
                    return TabController.TabType.CATALOG;
                } else if (u.getLastPathSegment().equals("highlights.html")) {
                    return TabController.TabType.HIGHLIGHTS;
                } else if (u.getLastPathSegment().equals("favorites.html")) {
                    return TabController.TabType.HTML_FAVORITES;
                } else if (u.getLastPathSegment().equals("index.html")) {
                    return TabController.TabType.INFO;
                } else if (u.getLastPathSegment().equals("matchmaking.html")) {
                    return TabController.TabType.MATCHMAKING;
                } else if (u.getLastPathSegment().equals("quicklinks.html")) {
                    return TabController.TabType.QUICKLINKS;
                } else if (u.getLastPathSegment().equals("events.html")) {
                    return TabController.TabType.EVENTS;
                }
            } else {
                if (uriHost.equals(gcf.mapHost)) {
                    return TabController.TabType.MAP;
                }
            }
            for (Object tc : tabControllers.values()) {
                if (u.equals(((TabController) tc).getUri())) {
                    return ((TabController) tc).getType();
                }
            }
        }

        return null;
    }

    /**
     * Registers once for the local EYEGUIDECFACTIVITY_SHUTDOWN broadcast, which finishes this
     * activity.
     */
    private void registerShutdownReceiver() {
        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("EYEGUIDECFACTIVITY_SHUTDOWN");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext());
            lbm.registerReceiver(shutdownReceiver, intentFilter);
        }
    }

    /**
     * Pops the top history entry and shows it again, passing the copy() results of its descriptors
     * plus its tab. The predecessor is the entry being left, used for comparison and transitions.
     * Since setViewForDescriptors pushes the shown page again, going back from [A, B, C] ends with
     * [A, B]: handleBackPress pops C, this pops B, and B is pushed back.
     */
    private void popHistory(HistoryEntry predecessor) {
        HistoryEntry entry = (HistoryEntry) historyStack.pop();
        Stack nextDesc = entry.getDescriptors();
        if (nextDesc.size() == 1) {
            setViewForDescriptors(((PageDescriptor) nextDesc.peek()).copy(), null, predecessor, entry.getTab());
        } else {
            PageDescriptor primaryDesc = (PageDescriptor) nextDesc.elementAt(nextDesc.size() - 2);
            PageDescriptor secondaryDesc = (PageDescriptor) nextDesc.peek();
            setViewForDescriptors(primaryDesc.copy(), secondaryDesc.copy(), predecessor, entry.getTab());
        }
    }

    /**
     * Stops both kiosk countdowns but keeps the objects, so startKioskTimer can restart them.
     */
    private void cancelKioskTimers() {
        if (kioskTimer != null) {
            kioskTimer.cancel();
        }
        if (kioskAdTimer != null) {
            kioskAdTimer.cancel();
        }
    }

    /**
     * Applies the configuration carried by a test link, restarts the kiosk timer and location, and
     * after one second relaunches through StartActivity and finishes this activity. The dump
     * parameter is only logged.
     */
    private void handleTestConfig(Uri uri) {
        if (uri.getBooleanQueryParameter("dump", false)) {
            Logger.warn("dump");
        }
        EyeGuideCFApp.getInstance().applyTestConfig(uri);

        startKioskTimer();
        applyKioskLocation();
        Toaster.makeText(getApplicationContext(),
                "Test config set! Restarting app...", Toast.LENGTH_LONG).show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(),
                        StartActivity.class);
                startActivity(intent);
                finish();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Unregisters the shutdown receiver; called from onDestroy.
     */
    private void unregisterShutdownReceiver() {
        if (shutdownReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext());
            lbm.unregisterReceiver(shutdownReceiver);
        }
    }

    /**
     * Sets up the transition from the outgoing to the incoming fragment and returns whether one
     * was set; the caller then uses replace instead of remove and add. Only an outgoing
     * TransitionFragment with transitions enabled takes part. Its SharedElementInfo supplies the
     * shared view, animations and transitions; when it has none, the new descriptor's animations
     * are used.
     */
    private boolean applySharedElementTransition(FragmentTransaction transaction, Fragment oldFragment,
                                                 Fragment newFragment, PageDescriptor newDescriptor,
                                                 PageDescriptor oldDescriptor) {
        boolean animated = false;
        if (oldFragment instanceof TransitionFragment) {
            TransitionFragment oldTransTarget = (TransitionFragment) oldFragment;
            if (oldTransTarget.isTransitionEnabled()) {
                SharedElementInfo transitionInfo = oldTransTarget.getSharedElementInfo();
                int[] animations = transitionInfo != null ? transitionInfo.getAnimations() :
                        (newDescriptor != null ? newDescriptor.getAnimations() : null);
                View sharedView = transitionInfo != null ? transitionInfo.getView() : null;
                Object[] transitions = transitionInfo != null ? transitionInfo.getTransitions() : null;
                // The shared view's transition name is handed to the new fragment so both sides
                // match, and reordering must be allowed for shared elements.
                if (sharedView != null && newFragment instanceof TransitionFragment) {
                    ((TransitionFragment) newFragment).setSharedElementName(sharedView.getTransitionName());
                    transaction.setReorderingAllowed(true);
                    transaction.addSharedElement(sharedView, sharedView.getTransitionName());
                }
                // More than two animation entries are read as enter, exit, pop enter and pop exit;
                // otherwise the two given entries are used. Animations take precedence over
                // transitions.
                if (animations != null) {
                    // the reverse animation is kept on the previous descriptor
                    if (animations.length > 2) {
                        transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
                        oldDescriptor.setAnimations(new int[]{animations[2], animations[3]});
                    } else {
                        transaction.setCustomAnimations(animations[0], animations[1]);
                        oldDescriptor.setAnimations(new int[]{animations[0], animations[1]});
                    }
                    animated = true;
                } else if (transitions != null && transitions.length > 0) {
                    // Four transition objects set enter, exit, return and reenter; shorter arrays
                    // set only enter and exit.
                    if (transitions.length > 2) {
                        newFragment.setEnterTransition(transitions[0]);
                        oldFragment.setExitTransition(transitions[1]);
                        newFragment.setReturnTransition(transitions[2]);
                        oldFragment.setReenterTransition(transitions[3]);
                    } else {
                        newFragment.setEnterTransition(transitions[0]);
                        oldFragment.setExitTransition(transitions[1]);
                    }
                    animated = true;
                }
            }
        }
        // The incoming fragment is told it is transitioning only when an animation or transition
        // was applied.
        if (animated && newFragment instanceof TransitionFragment) {
            ((TransitionFragment) newFragment).setTransitioning(true);
        }
        return animated;
    }

    /**
     * When the player is supported and not locked, true calls resume and false calls pause;
     * otherwise the flag is only passed to setPlaying. onPause passes true, onResume false.
     */
    private void updatePlayback(boolean suspend) {
        if (PlayerControl.isSupported() && !PlayerControl.isLocked()) {
            if (suspend) {
                PlayerControl.resume();
            } else {
                PlayerControl.pause();
            }
        } else {
            PlayerControl.setPlaying(suspend);
        }
    }

    /**
     * Reloads favorites from SyncManager and refreshes the favorites badge.
     */
    @Override
    public void onFavoritesChanged() {
        updateFavorites(SyncManager.getInstance().getFavorites());
    }

    /**
     * Tries the scanned or opened string against five remote-config rules in turn: tag prefix,
     * company id, lecture id, stand location prefix and hall prefix. It returns true as soon as
     * one handles the string. The three regex rules must match the whole string and read capture
     * group 1. With finish set, some outcomes also step back in history, and any other
     * app-prefixed uri is opened directly.
     */
    public boolean handleTaggedUri(String uriString, boolean finish) {
        String validationRegex = EyeGuideCFApp.getInstance().getRemoteConfig().getString("tagging_rgx");

        if (!TextUtils.isEmpty(validationRegex) & !TextUtils.isEmpty(uriString)) {
            Pattern pattern = Pattern.compile(validationRegex);
            Matcher matcher = pattern.matcher(uriString);
            if (matcher.matches()) {
                String tagPrefix = matcher.group(1);

                if (!TextUtils.isEmpty(tagPrefix)) {
                    // The prefix is looked up in the taggingLinks setting; the tag is recorded and
                    // the mapped link opened only when an entry exists.
                    Map taggingLinks = EyeGuideCFApp.getInstance().getSettings().getMap("taggingLinks");
                    if (taggingLinks != null) {
                        String taggingLink = (String) taggingLinks.get(tagPrefix);
                        if (!TextUtils.isEmpty(taggingLink)) {
                            DataStore.getInstance().recordTagging(tagPrefix, null);
                            openExternal(Uri.parse(taggingLink));
                            return true;
                        }
                    }
                }
            }
        }
        String companyTaggingRegex = EyeGuideCFApp.getInstance().getRemoteConfig().getString("companytagging_rgx");

        if (!TextUtils.isEmpty(companyTaggingRegex) & !TextUtils.isEmpty(uriString)) {

            Pattern pattern = Pattern.compile(companyTaggingRegex);
            Matcher matcher = pattern.matcher(uriString);
            if (matcher.matches()) {

                String requestedCompanyId = matcher.group(1);
                if (!TextUtils.isEmpty(requestedCompanyId)) {
                    // The company, and in the next rule the lecture, must exist in
                    // EventRepository; unknown ids fall through to the next rule.
                    CompanyInfo companyInfo = EventRepository.findCompany(requestedCompanyId);
                    if (companyInfo != null) {
                        DataStore.getInstance().recordTag(companyInfo);
                        openExternal(IntentUris.companyUri(requestedCompanyId));
                        return true;
                    }
                }
            }
        }
        String lectureTaggingRegex = EyeGuideCFApp.getInstance().getRemoteConfig().getString("lecturetagging_rgx");

        if (!TextUtils.isEmpty(lectureTaggingRegex) & !TextUtils.isEmpty(uriString)) {

            Pattern pattern = Pattern.compile(lectureTaggingRegex);
            Matcher matcher = pattern.matcher(uriString);
            if (matcher.matches()) {

                String requestedLectureId = matcher.group(1);
                if (!TextUtils.isEmpty(requestedLectureId)) {
                    Event lectureInfo = EventRepository.findLecture(requestedLectureId);
                    if (lectureInfo != null) {
                        DataStore.getInstance().recordTag(lectureInfo);
                        openExternal(IntentUris.lectureUri(requestedLectureId));
                        return true;
                    }
                }
            }
        }
        String locationUrlPrefix = EyeGuideCFApp.getInstance().getRemoteConfig().getString("location_url_prefix");

        if (!TextUtils.isEmpty(locationUrlPrefix) & !TextUtils.isEmpty(uriString)) {
            // A location link sets the kiosk stand from its standId parameter. It counts as
            // handled only when that resolves to a current stand, which is then updated if it
            // needs it.
            if (uriString.startsWith(locationUrlPrefix)) {

                Uri uri = Uri.parse(uriString);
                String standId = uri.getQueryParameter("standId");

                if (!TextUtils.isEmpty(standId)) {
                    KioskLocationManager.getInstance().setLocation(standId);

                    if (KioskLocationManager.getInstance().getCurrentStand() != null) {
                        if (KioskLocationManager.getInstance().needsUpdate()) {
                            KioskLocationManager.getInstance().update();
                        }
                        if (finish) {
                            handleBackPress();
                        }
                        return true;
                    }
                }

            }
        }
        String innovationUrlPrefix = EyeGuideCFApp.getInstance().getRemoteConfig().getString("innovation_url_prefix");

        if (!TextUtils.isEmpty(innovationUrlPrefix) & !TextUtils.isEmpty(uriString)) {
            // A hall link queries that hall's feed items; with clearance enabled, items already
            // read are left out. The filtered count picks singular or plural text, and the hall
            // value * selects the texts for all halls.
            if (uriString.startsWith(innovationUrlPrefix)) {

                Uri uri = Uri.parse(uriString);
                String hall = HallParser.extractHall(uri);
                if (hall != null) {
                    FeedQuery fq = new FeedQuery(hall);
                    ArrayList<FeedItem> unreadItems = fq.query(InterestDisplayType.LIST);
                    ArrayList<FeedItem> unreadItemsFiltered = new ArrayList<>();
                    boolean clearanceEnabled = HallParser.isClearanceEnabled();
                    for (FeedItem item : unreadItems) {
                        if (clearanceEnabled && item.isRead()) {
                            continue;
                        }
                        unreadItemsFiltered.add(item);
                    }
                    String title = hall.equals("*") ? getString(R.string.title_frag_dialog_new_message_all) :
                            getString(R.string.title_frag_dialog_new_message_hall, hall);
                    // With items to report, the hall page is opened beneath the dialog and the
                    // scan is recorded with the count. With none, only the dialog is shown, and
                    // with finish set the screen goes back one step.
                    if (unreadItemsFiltered.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        String newMessage = clearanceEnabled ? hall.equals("*") ?
                                getString(unreadItemsFiltered.size() == 1 ? R.string.message_success_all : R.string.messages_success_all, unreadItemsFiltered.size()) :
                                getString(unreadItemsFiltered.size() == 1 ? R.string.message_success_hall : R.string.messages_success_hall, unreadItemsFiltered.size(), hall) :
                                hall.equals("*") ? getString(unreadItemsFiltered.size() == 1 ? R.string.message_new_all : R.string.messages_new_all, unreadItemsFiltered.size()) :
                                        getString(unreadItemsFiltered.size() == 1 ? R.string.message_new_hall : R.string.messages_new_hall, unreadItemsFiltered.size(), hall);
                        builder.setTitle(title)
                                .setMessage(newMessage)
                                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        DataStore.getInstance().recordQrScan("QRCode", hall, unreadItemsFiltered.size());
                        openExternal(IntentUris.hallUri(hall));
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        String newMessage = clearanceEnabled ?
                                hall.equals("*") ? getString(R.string.message_ok_all) : getString(R.string.message_ok_hall) :
                                hall.equals("*") ? getString(R.string.message_no_new_all) : getString(R.string.message_no_new_hall);
                        builder.setTitle(title)
                                .setMessage(newMessage)
                                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        if (finish) {
                            handleBackPress();
                        }
                    }
                    // The hall is flagged as cleared in both cases before the method returns true.
                    EyeGuideCFApp.getInstance().setFlag("hall_clearance_" + hall, true);
                    return true;
                }
            }
        }
        // Fallback only with finish set: strings starting with the app uri prefix are parsed and
        // either applied as test config or opened. Parse failures are logged, and the method
        // returns false.
        if (finish && !TextUtils.isEmpty(uriString) && uriString.startsWith(EyeGuideCFApp.getInstance().appUriPrefix)) {
            Uri uri;
            try {
                uri = Uri.parse(uriString);
                if (IntentUris.isAppScheme(uri.getScheme())) {
                    if (uri.getHost().equals(getString(R.string.test_host))) {
                        handleTestConfig(uri);
                    } else {
                        openExternal(uri);
                    }
                    return true;
                }
            } catch (Exception e) {
                Logger.logException("failed to parse " + uriString, e);
            }
        }
        return false;
    }

    /**
     * Applies when tabType's root uri equals the map tab's uri and history has more than one entry
     * whose top is a map page with a different id. It then returns the tab uri extended with that
     * page's query key and value, so the map selection carries over. For the stand_list and
     * stand_id keys, the page's map hints are appended too. In every other case it returns null,
     * and selectTab uses the plain tab uri.
     */
    Uri buildMapUri(TabController.TabType tabType) {
        Uri uri = ((TabController) tabControllers.get(tabType)).getUri();
        TabController mapTab = (TabController) tabControllers.get(TabController.TabType.MAP);
        if (mapTab != null && uri.equals(mapTab.getUri())) {
            if (historyStack.size() > 1) {
                PageDescriptor desc = (PageDescriptor) ((HistoryEntry) historyStack.peek()).getDescriptors().get(0);
                Uri histUri = desc.getUri();
                if (EyeGuideCFApp.getInstance().mapHost.equals(histUri.getHost())) {
                    String id = uri.getQueryParameter("id");
                    String histId = histUri.getQueryParameter("id");
                    String key = MapWebFragment.getQueryKey(histUri);
                    if (!TextUtils.equals(id, histId) && !TextUtils.isEmpty(key)) {
                        if ("stand_list".equals(key) || "stand_id".equals(key)) {
                            List hints = IntentUris.getMapHints(histUri);
                            if (hints != null) {
                                uri = uri.buildUpon().appendQueryParameter("map_hints", IntentUris.joinHints(hints)).build();
                            }
                        }
                        return uri.buildUpon().appendQueryParameter(key, histUri.getQueryParameter(key)).build();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only for tabs kept by the last initTabs.
     */
    public boolean hasTab(TabController.TabType type) {
        return tabControllers.containsKey(type);
    }

    @Override
    public void onEvent(String scope, String type, int value, String metadata) {
    }

    /**
     * Sets up the drawer for the tablet layout. The toggle's own indicator is disabled, a separate
     * menu button that replaces the app icon toggles the drawer, and menu.html is loaded into
     * pane_menu as a BaseWebFragment.
     */
    public void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                mainToolbar,
                R.string.drawer_open,
                R.string.drawer_open
        ) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        findViewById(R.id.app_icon).setVisibility(View.GONE);
        findViewById(R.id.menu_toggle).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_toggle).setOnClickListener((v) -> toggleDrawer(v));
        BaseWebFragment mainMenuFragment = new BaseWebFragment();
        Bundle menuArgs = new Bundle();
        menuArgs.putString("uri", "menu.html");
        mainMenuFragment.setArguments(menuArgs);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.pane_menu, mainMenuFragment);
        transaction.commit();
    }

    /**
     * Shows the content container overlay while busy; ignored until resetUI has found the
     * container.
     */
    @Override
    public void setBusy(boolean busy) {
        if (contentContainer != null) {
            contentContainer.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hiding the chrome removes the tab bar and the left toolbar, enters immersive full screen and
     * allows full user rotation. Showing it again lets updateOrientation restore orientation and
     * tab bar, and brings back the left toolbar and the system bars.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void setChromeHidden(boolean hidden) {
        fullscreen = hidden;
        if (hidden) {
            tabWidget.setVisibility(View.GONE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            Logger.debug(getClass(), "set orientation full user (fullscreen)");
            leftToolbarContainer.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            updateOrientation();
            leftToolbarContainer.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public boolean isMasterDetailLayout() {
        return masterDetailLayout;
    }

    /**
     * Matchmaking data changes, count changes, reload requests, session updates and action
     * requests all just refresh the matchmaking tab badge.
     */
    @Override
    public void onDataChanged(String id, int action) {
        refreshMatchmakingBadge();
    }

    @Override
    public void onCountChanged(int channels, int members, int selfId) {
        refreshMatchmakingBadge();
    }

    /**
     * Navigation bar title of the tab; empty for unknown tabs.
     */
    @Override
    public String resolveString(TabController.TabType tabId) {
        TabController c = (TabController) tabControllers.get(tabId);
        return c != null ? c.getNavBarTitle() : "";
    }

    @Override
    public void onMessage(String sender, String type, String message) {
    }

    /**
     * Drops the entry just below the top: [A, B, C] becomes [A, C]. With one entry or none,
     * nothing changes.
     */
    @Override
    public void collapseHistory() {
        if (historyStack.size() > 1) {
            HistoryEntry latest = (HistoryEntry) historyStack.pop();
            historyStack.pop();
            historyStack.push(latest);
        }
    }

    /**
     * Returns the root uri of the current tab, not the uri of the page shown.
     */
    @Override
    public Uri getCurrentUri() {
        TabController c = (TabController) tabControllers.get(currentTab);
        return c != null ? c.getUri() : null;
    }

    @Override
    public void onSessionEvent(String sessionType, String uuid, int timestamp, String visitUrl, SessionManager.Status status) {
    }

    /**
     * Only the fragment that requested the current dialog can clear dialogRequester; other
     * dismissals are just logged.
     */
    @Override
    public void onFragmentDismiss(BaseWebFragment2 fragment) {
        if (fragment == dialogRequester) {
            removeDialogRequester();
            this.dialogRequester = null;
        } else if (dialogRequester == null) {
            Logger.info("dialog requester is null");
        } else {
            Logger.info("dialog requester is " + fragment.getClass().getSimpleName());
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Turns per-feed unread counts into tab badges; the count at each index belongs to the feed
     * url at the same index. Http feeds map their file name to a tab type, so events.rss becomes
     * EVENTS, and menu.rss also updates the feed_unread_menu counter. Non-http feeds go to the RSS
     * tab. A null or empty list changes nothing; otherwise the RSS source is rebuilt from scratch.
     */
    @Override
    public void onFeedsLoaded(List counts) {
        if (counts == null || counts.size() <= 0) {
            return;
        }
        FavoritesRepository.getInstance().clear(FavoritesRepository.Source.RSS);
        for (int feedIndex = 0; feedIndex < counts.size(); feedIndex++) {
            Long unread = (Long) counts.get(feedIndex);
            URL feedUrl = RssFeedManager.getInstance().getFeedUrl(feedIndex);
            if (feedUrl == null) {
                continue;
            }
            if (unread != null) {
                TabController.TabType tabId;
                if (IntentUris.isHttpScheme(feedUrl.getProtocol())) {
                    String feedName = IntentUris.getRssName(feedUrl);
                    if (feedName != null) {
                        String tabType = feedName.replace(".rss", "");
                        tabId = parseTabType(tabType.toUpperCase(Locale.ENGLISH));
                        if ("menu.rss".equals(feedName)) {
                            TextView textView = findViewById(R.id.feed_unread_menu);
                            textView.setText(unread.toString());
                            textView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        tabId = null;
                    }
                } else {
                    tabId = TabController.TabType.RSS;
                }
                // Feeds without a matching tab type are skipped, and setTabBadgeCount ignores
                // types that have no tab.
                if (tabId != null) {
                    FeedCount count = new FeedCount(unread.intValue(), 0);
                    FavoritesRepository.getInstance().add(FavoritesRepository.Source.RSS, count);
                    FavoritesRepository.getInstance().bind(tabId, FavoritesRepository.Source.RSS);
                    int badgeCount = FavoritesRepository.getInstance().getCount(tabId);
                    setTabBadgeCount(tabId, badgeCount);
                }
            }
        }
    }

    /**
     * Asks for a review once the accumulated foreground time reaches the launch threshold,
     * provided no review was done and none is pending. With a threshold of 600, that happens after
     * ten minutes of use in total. A threshold of 0 or less disables the prompt.
     */
    protected void checkReviewPrompt() {
        long threshold = AppSettings.getLaunchThreshold();
        if (threshold > 0 && !AppSettings.isReviewed() && !AppSettings.isReviewPending()) {
            if (AppSettings.getUsageSeconds() >= threshold) {
                requestReview();
            }
        }
    }

    /**
     * Right after a result for request 5 or 6, a load of the banner that is already current only
     * makes the bottom banner visible again and consumes pendingResult. Any other load becomes the
     * current banner and is shown.
     */
    @Override
    public void onBannerLoaded(Banner banner) {
        if (pendingResult && currentBanner != null) {
            pendingResult = false;
            if (currentBanner != null && banner != null &&
                    currentBanner.getId().equals(banner.getId())) {
                setBottomBannerVisibility(true);
            }
            return;
        }
        currentBanner = banner;
        updateBanner();
    }

    @Override
    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    public void onReloadRequested() {
        refreshMatchmakingBadge();
    }

    /**
     * Adds reload=true to every history descriptor whose host and path key match the given uri,
     * ignoring case, replacing any earlier reload parameter; removeReloadParams strips it again
     * after the reload.
     */
    @Override
    public void markForReload(Uri refresh) {
        String refreshHost = refresh.getHost();
        String refreshPath = IntentUris.getPathKey(refresh);
        for (int i = 0; i < historyStack.size(); i++) {
            HistoryEntry e = (HistoryEntry) historyStack.get(i);
            for (int j = 0; j < e.getDescriptors().size(); j++) {
                PageDescriptor d = (PageDescriptor) e.getDescriptors().get(j);
                Uri old = d.getUri();
                String host = old.getHost();
                String path = IntentUris.getPathKey(old);
                if (!host.equalsIgnoreCase(refreshHost)
                        || !path.equalsIgnoreCase(refreshPath)) {
                    continue;
                }
                if (old.getQueryParameter("reload") != null) {
                    old = IntentUris.removeQueryParam(old, "reload");
                }
                Logger.verbose("append reload parameter to " + old);
                d.setUri(old.buildUpon().appendQueryParameter("reload", "true").build());
            }
        }
    }

    @Override
    public boolean onActionRequested(String intentType, int errorCode, String errorText) {
        refreshMatchmakingBadge();
        return false;
    }

    @Override
    public int getSelectedPosition() {
        return listPosition;
    }

    /**
     * Relaunches through StartActivity, forwarding the intent's data, then finishes this activity.
     */
    protected void launchStartActivity(Intent intent) {
        Intent startIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), StartActivity.class);
        if (intent != null) {
            startIntent.setData(intent.getData());
        }
        startActivity(startIntent);
        finish();
        Logger.info("calling start activity");
    }

    @Override
    public void onBannerRemoved(Banner b) {
        if (b == currentBanner) {
            currentBanner = null;
            updateBanner();
        }
    }

    /**
     * Returns false only when isStartBlocked() is true, and callers continue their own setup only
     * in that case. Otherwise StartActivity is launched for a restart request or a VIEW intent;
     * for other intents the method waits for onNewIntent.
     */
    protected boolean redirectToStart(Intent intent, boolean restart) {
        if (EyeGuideCFApp.getInstance().isStartBlocked()) {
            return false;
        }
        if (restart || (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))) {
            launchStartActivity(intent);
        } else {
            Logger.info("wait onNewIntent");
        }
        return true;
    }

    @Override
    public void onSessionUpdated() {
        refreshMatchmakingBadge();
    }

    /**
     * A new dialog request first dismisses the previous requester, so one fragment owns the dialog
     * at a time. showDialog then leads to createDialog, which asks that fragment to build the
     * dialog.
     */
    @Override
    public void showFragment(BaseWebFragment2 dialogFragment, int dialogId, Bundle args) {
        if (this.dialogRequester != null) {
            onFragmentDismiss(this.dialogRequester);
        }
        this.dialogRequester = dialogFragment;
        Logger.info("showCustomDialog " + dialogId);
        showDialog(dialogId, args);
    }

    /**
     * Reports the tab highlighting overlay as the splash.
     */
    @Override
    public boolean isSplashVisible() {
        return tabHighlightShown;
    }

    @Override
    public void onRecordsLoaded(Collection records) {
    }

    /**
     * Start page, in order of priority: the home uri once setup is complete; a parseable kioskHome
     * preference in kiosk mode; the configured start tab's uri; the home uri when that tab is
     * missing. A leftover introInProgress preference is reset on the way.
     */
    @Override
    public Uri getStartUri() {
        if (AppSettings.isSetupComplete()) {
            return IntentUris.homeUri();
        }
        if (EyeGuideCFApp.getInstance().getPrefs().getBoolean("introInProgress", false)) {
            EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("introInProgress", false).apply();
            Logger.warn("PREF_INTRO_IN_PROGRESS still set");
        }
        if (AppSettings.isKiosk()) {
            Uri uri = null;
            String home = EyeGuideCFApp.getInstance().getPrefs().getString("kioskHome", null);
            if (!TextUtils.isEmpty(home)) {
                try {
                    uri = Uri.parse(home);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (uri != null) {
                    return uri;
                }
            }
        }
        String tabType = getStartControllerType();
        TabController.TabType tabId = parseTabType(tabType);
        TabController c = (TabController) this.tabControllers.get(tabId);
        if (c == null) {
            Logger.info("tabType: " + tabType);
            Logger.info("tabControllerMap: " + this.tabControllers.toString());
            return IntentUris.homeUri();
        }
        return c.getUri();
    }

    /**
     * Central link dispatcher. It always clears the handed-over list first, then picks a branch by
     * scheme and host in order: external apps and viewers, in-app messages and PDFs, other apps,
     * and finally special app hosts or a page shown in the panes. The final branch is where pages
     * enter the panes and the history.
     */
    @Override
    public void openExternal(Uri uri) {
        resetListAdapter();
        String scheme = uri.getScheme();

        // A live voice link opens in the matching app when it is installed; otherwise a dialog
        // offers its store page.
        if (IntentUris.isLiveVoiceUri(uri)) {
            if (IntentUris.isPackageInstalled("io.livevoice.client")) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.message))
                        .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openStore("io.livevoice.client");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (IntentUris.isDocumentScheme(scheme) && (!EyeGuideCFApp.getInstance().isOffline() || uri.getPath().toLowerCase().endsWith(".pdf"))) {
            // A document-scheme uri goes to the system viewer whenever the app is online. Offline,
            // this happens only for paths ending in pdf, mp4 or an office suffix, since all three
            // branches do the same. Other offline documents fall through to the later branches.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (IntentUris.isDocumentScheme(scheme) && (!EyeGuideCFApp.getInstance().isOffline() || uri.getPath().toLowerCase().endsWith(".mp4"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (IntentUris.isDocumentScheme(scheme) && (!EyeGuideCFApp.getInstance().isOffline() || isOfficeDocument(uri.getPath()))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (IntentUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().webHost)) {
            // Web-host links open their url query parameter with the system; the app link itself
            // is not shown.
            String url = uri.getQueryParameter("url");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else if (IntentUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().packageHost)) {
            // Launches the installed app named by id, or opens its store page when the package is
            // not installed.
            String pkg = uri.getQueryParameter("id");
            try {
                EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(pkg, 0);
                Intent intent = EyeGuideCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(pkg);
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.info(pkg + "not installed");
                openStore(pkg);
            }
        } else if (IntentUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().messageHost)) {
            // In-app message links go to DeepLinkHandler, which gets the right pane fragment in
            // preference to the left; frag is null when neither is a BaseWebFragment2.
            BaseWebFragment2 frag = null;
            if (rightFragment instanceof BaseWebFragment2) {
                frag = (BaseWebFragment2) rightFragment;
            } else if (leftFragment instanceof BaseWebFragment2) {
                frag = (BaseWebFragment2) leftFragment;
            }
            DeepLinkHandler.handle(uri, frag);
        } else if (IntentUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().pdfHost) && uri.getPath().toLowerCase().endsWith(".pdf")) {
            // Opens a local PDF asset through the web fragment in a pane. Nothing happens without
            // such a fragment, and any exception shows a no-matching-app toast.
            try {
                final String assetName = uri.getPath();
                File dir = AssetLoader.INSTANCE.getDirectory(false);
                File file = new File(dir, assetName);
                BaseWebFragment2 frag = null;
                if (rightFragment instanceof BaseWebFragment2) {
                    frag = (BaseWebFragment2) rightFragment;
                } else if (leftFragment instanceof BaseWebFragment2) {
                    frag = (BaseWebFragment2) leftFragment;
                }
                if (frag != null) {
                    CalendarUtils.openFile(frag, file);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.alert_no_matching_app), Toast.LENGTH_LONG).show();
                Logger.logException(EgcfFragmentActivity.class, e);
            }
        } else if (!IntentUris.isAppScheme(scheme) && !IntentUris.isDocumentScheme(scheme) && !IntentUris.isHttpScheme(scheme)) {
            // Any scheme that is not app, document or http is handed to the system. A failure
            // shows a toast except for the schemes in the first group below.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                String failedScheme = uri.getScheme();
                switch (failedScheme) {
                    case "chrome-extension":
                    case "snssdk1233":
                    case "snssdk1340":
                    case "wix":
                        break;
                    default:
                        Toast.makeText(this, getString(R.string.no_app_available), Toast.LENGTH_SHORT).show();
                        break;
                }
                // missing apps for well-known schemes are not reported
                switch (failedScheme) {
                    case "snssdk1233":
                    case "snssdk1340":
                    case "twitter":
                    case "twitch":
                    case "fb":
                    case "wix":
                    case "vimeo":
                        break;
                    default:
                        Logger.logException(e);
                        break;
                }
            }
        } else {
            // Remaining app, http and offline document uris. A uri without a host is ignored.
            // Controller links open the named tab's root page, plus a splash asset if one is
            // given; home links open the start page.
            if (uri.getHost() == null) {
                Logger.warn("ignoring uri: " + uri.toString());
                return;
            }
            if (uri.getHost().equals(EyeGuideCFApp.getInstance().controllerHost)) {
                String tabType = uri.getQueryParameter("controllerType");
                String splashId = uri.getQueryParameter("splashId");
                TabController.TabType tabId = parseTabType(tabType);
                openExternal(((TabController) tabControllers.get(tabId)).getUri());
                if (!TextUtils.isEmpty(splashId)) {
                    setSplashId(splashId);
                }
            } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().homeHost)) {
                openExternal(getStartUri());
            } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().authHost)) {
                // An auth link opens the matchmaking uri when logged in to matchmaking: type
                // mm_openid takes its token from MatchmakingAuth, any other type from LectureAuth.
                // When not logged in, an info dialog is shown instead.
                if (AppSettings.isMatchmakingLoggedIn()) {
                    String title = uri.getQueryParameter("title");
                    String type = uri.getQueryParameter("type");
                    String token;
                    if ("mm_openid".equals(type)) {
                        token = MatchmakingAuth.getInstance()
                                .forId(MatchmakingAuth.getDefaultId())
                                .getToken();
                    } else {
                        token = LectureAuth.getInstance()
                                .forId(LectureAuth.getDefaultId())
                                .getToken();
                    }
                    openExternal(IntentUris.matchmakingUri(token, title, type));
                } else {
                    InfoDialog dialog = InfoDialog.newInstance();
                    dialog.show(fragmentManager, "show");
                }
            } else {
                // Any other page is shown in the panes and enters history.
                showUri(uri, null);
            }
        }
    }

    /**
     * Sets or removes the main toolbar's back arrow for a fragment. Requests from the fragment in
     * the right pane are ignored, so they leave the main toolbar alone. The arrow is tinted with
     * the nav colour when one is set, and mutate keeps the tint off other users of the same
     * drawable.
     */
    @Override
    public void setUpListener(UUID instanceId, View.OnClickListener listener) {
        if (rightFragment instanceof BaseWebFragment2 &&
                instanceId.equals(((BaseWebFragment2) rightFragment).getInstanceId())) {
            return;
        } else if (mainToolbar != null) {
            if (listener != null) {
                mainToolbar.setNavigationIcon(R.drawable.arrow_left);
                int navColor = AppSettings.getNavColor();
                if (navColor != 0) {
                    Drawable drawable = mainToolbar.getNavigationIcon();
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(navColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                mainToolbar.setNavigationIcon(null);
            }
            mainToolbar.setNavigationOnClickListener(listener);
        }
    }

    /**
     * Request codes 5 and 6 are handled here and set pendingResult; 6 may also return a link under
     * egcfLink, which processStartup opens on the next resume. All other codes go to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultReceived = true;
        if (requestCode == 5) {
            pendingResult = true;
        } else if (requestCode == 6) {
            pendingResult = true;
            if (data != null) {
                pendingLink = data.getStringExtra("egcfLink");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tab indicator clicks carry their TabType as the view tag.
     */
    @Override
    public void onClick(View view) {
        TabController.TabType type = (TabController.TabType) view.getTag();
        selectTab(type);
    }

    /**
     * Rebuilds the screen for the new configuration while keeping history. Pending transactions
     * run first, so syncHistoryTitles sees the fragments really shown. The rotation is stored
     * before resetUI rebuilds the tabs. The top history entry is then shown again with
     * configChanging set, so nothing is pushed. Skipped before history exists and while in full
     * screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (historyStack == null || fullscreen) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        fragmentManager.executePendingTransactions();
        syncHistoryTitles();
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Logger.info("getRotation " + display.getRotation() + " (onConfigChanged)");
        lastRotation = display.getRotation();
        configChanging = true;
        // The highlight overlay is reset and its layout listener removed; addTabLayoutListener
        // adds the listener back after the rebuild.
        if (tabHighlight != null) {
            tabHighlight.reset();
            tabWidget.removeOnLayoutChangeListener(tabLayoutListener);
        }
        resetUI(newConfig.orientation);
        Stack descriptors = ((HistoryEntry) historyStack.peek()).getDescriptors();
        // A pair is shown again from its first and second elements, a single entry from its only
        // descriptor. No tab is passed, so currentTab is derived again.
        if (descriptors.size() > 1) {
            setViewForDescriptors(((PageDescriptor) descriptors.firstElement()).copy(),
                    ((PageDescriptor) descriptors.elementAt(1)).copy(), null, null);
        } else {
            setViewForDescriptors(((PageDescriptor) descriptors.peek()).copy(), null, null, null);
        }
        updateBannerFromIntent(null, null, null);
        addTabLayoutListener();
    }

    /**
     * Notes the web content version the history is built against, registers the alarm settings
     * launcher (the activity result API requires this before the activity is started), and starts
     * geofence registration.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.historyVersion = VersionProvider.getVersion(ServerFlavor.WEB);
        alarmSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> onAlarmSettingsResult(result));
        new GeofenceRegistrar().start(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        unregisterShutdownReceiver();
        super.onDestroy();
    }

    /**
     * Back goes to the right pane fragment first, then the left; when neither handles it, history
     * navigation consumes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rightFragment instanceof OnKeyDownListener &&
                    ((OnKeyDownListener) rightFragment).onKeyDown(keyCode, event)) {
                return true;
            } else if (leftFragment instanceof OnKeyDownListener &&
                    ((OnKeyDownListener) leftFragment).onKeyDown(keyCode, event)) {
                return true;
            } else {
                return handleBackPress();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new intent is handled here only when redirectToStart returns false. If the web content
     * version changed since the history was built, the history is cleared first, so the link or
     * start page begins a new history.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!redirectToStart(intent, false)) {
            long version = VersionProvider.getVersion(ServerFlavor.WEB);
            Logger.info("onNewIntent handleStartIntent " + version);
            if (version != historyVersion) {
                Logger.warn("version mismatch: " + version + " != " + historyVersion);
                historyVersion = version;
                historyStack.clear();
            }
            handleStartIntent(intent, false);
        } else {
            Logger.info("onNewIntent callingStartActivity");
        }
    }

    /**
     * Stops the kiosk countdowns, updates playback, and drops the listeners registered in
     * onResume.
     */
    @Override
    protected void onPause() {
        cancelKioskTimers();
        super.onPause();
        updatePlayback(true);
        unregisterListeners();
    }

    /**
     * Each prepared dialog is passed to both pane fragments through onDialogDismissed before the
     * default preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (this.leftFragment != null && this.leftFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) leftFragment).onDialogDismissed(id, dialog);
        }
        if (this.rightFragment != null && this.rightFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) rightFragment).onDialogDismissed(id, dialog);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * A visible bottom banner restarts its rotation, except when returning from request 5 or 6.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (bottomBanner != null && bottomBanner.getVisibility() == View.VISIBLE) {
            if (!pendingResult) {
                bottomBanner.restart();
            }
        }
    }

    /**
     * Continues only when redirectToStart returns false. It then tints the pane menus, updates
     * playback, starts the kiosk timer, and handles pending links or the review prompt. Finally it
     * registers the listeners that onPause removes and asks for the alarm permission if needed.
     */
    @Override
    protected void onResume() {
        Logger.info("onResume EgcfFragmentActivity");
        super.onResume();

        if (redirectToStart(null, true)) {
            return;
        }

        if (leftFragment != null && mainToolbar != null && leftFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) leftFragment).tintMenu(mainToolbar.getMenu());
        }

        if (rightFragment != null && rightToolbar != null && rightFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) rightFragment).tintMenu(rightToolbar.getMenu());
        }

        updatePlayback(false);

        startKioskTimer();

        processStartup();

        addTabLayoutListener();

        checkFavoriteChanges();

        SyncManager.getInstance().addListener(this);

        startFeedLoading();

        startSessionListeners();

        // Reservation tracking is registered only when reservations are enabled and location is
        // enabled.
        if (AppSettings.isReservationEnabled() &&
                EyeGuideCFApp.getInstance().isLocationEnabled()) {
            ReservationService.register(this);
        }

        requestAlarmPermissionIfNeeded();
    }

    /**
     * Writes the current fragments and titles into the top entry, then saves the history as a
     * HistoryEntry array under egcf-history; initializeUi reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (historyStack != null) {
            syncHistoryTitles();
            outState.putParcelableArray("egcf-history", (Parcelable[]) historyStack.toArray(new HistoryEntry[historyStack.size()]));
        }
    }

    /**
     * Starts usage timing and applies the kiosk location again. When redirectToStart returns false
     * and BLE is supported with an active url, it shows BLE hint dialog 22 the first time, as
     * tracked by the bleHintShown flag, and afterwards only the lecturer hint. It then loads
     * favorites on a new thread.
     */
    @Override
    public void onStart() {
        super.onStart();

        startTimeNanos = System.nanoTime();

        applyKioskLocation();

        if (!redirectToStart(null, false)) {
            if (EyeGuideCFApp.getInstance().isBleSupported() && EyeGuideCFApp.getInstance().getActiveUrl() != null) {
                boolean shown = EyeGuideCFApp.getInstance().getFlagValue("bleHintShown", Boolean.FALSE);
                if (!shown) {
                    EyeGuideCFApp.getInstance().storeFlag("bleHintShown", true);
                    this.showDialog(22);
                } else {
                    if (AppSettings.isLecturer() && !bleHintChecked) {
                        showBleHint();
                    }
                }
            }
            new Thread(() -> loadFavorites()).start();
        }
    }

    /**
     * Adds the whole seconds since onStart to the stored usage time, so 95.7 s adds 95, and
     * removes the alarm permission callback that requestAlarmPermissionIfNeeded installed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        long now = System.nanoTime();
        if (now - startTimeNanos > 0) {
            AppSettings.setUsageSeconds((now - startTimeNanos) / 1_000_000_000L
                    + AppSettings.getUsageSeconds());
        }

        TimedNotificationManager.setPermissionListener(null);
    }

    /**
     * Any touch or key press restarts the kiosk idle countdown until an advert has been shown.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!kioskAdShown) {
            restartKioskTimer();
        }
    }

    @Override
    public void setToolbarClickListener(View.OnClickListener toolbarClickListener) {
        this.toolbarClickListener = toolbarClickListener;
    }

    /**
     * App-scheme links, and every link while offline, go through openExternal; other links open in
     * the browser. Empty urls are ignored.
     */
    @Override
    public void openLink(String title, String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (IntentUris.isAppScheme(uri.getScheme()) || EyeGuideCFApp.getInstance().isOffline()) {
                openExternal(uri);
            } else {
                openInBrowser(url);
            }
        }
    }

    /**
     * Shows the subtitle and hides the view for an empty string; title must not be null.
     */
    @Override
    public void setSubtitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows a page, or a pair of pages, in the panes and records it in history. The primary and
     * secondary descriptors become fragments. They are compared with what is on screen to avoid
     * needless replacements, placed into one or two panes, and the resulting pair is pushed as a
     * HistoryEntry with its tab. predecessor is the entry being left on back navigation, and tab
     * forces currentTab.
     */
    public void setViewForDescriptors(PageDescriptor primaryDesc,
                                      PageDescriptor secondaryDesc,
                                      HistoryEntry predecessor,
                                      TabController.TabType tab) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Uri primaryUri = primaryDesc != null ? primaryDesc.getUri() : null;
        Uri secondaryUri = secondaryDesc != null ? secondaryDesc.getUri() : null;
        Logger.info("setViewForDescriptor: " + (primaryUri != null ? primaryUri : "-") + ", " + (secondaryUri != null ? secondaryUri : "-"));
        backPressedOnce = false;
        Stack<PageDescriptor> existingDesc = null;
        // The comparison baseline is the entry being left when going back, otherwise the history
        // top. After a configuration change there is none, because the panes were just emptied.
        if (predecessor != null) {
            existingDesc = predecessor.getDescriptors();
        } else if (!historyStack.isEmpty() && !configChanging) {
            existingDesc = ((HistoryEntry) historyStack.peek()).getDescriptors();
        }
        PageDescriptor existingPrimary = null;
        PageDescriptor existingSecondary = null;
        if (existingDesc != null) {
            if (existingDesc.size() == 1) {
                existingPrimary = existingDesc.peek();
            } else {
                existingSecondary = existingDesc.peek();
                existingPrimary = existingDesc.elementAt(existingDesc.size() - 2);
            }
            // The same page pair already on screen is not rebuilt as long as any fragment exists;
            // after resetUI removed them, the pair is built again.
            if (primaryUri.equals(existingPrimary.getUri()) &&
                    (secondaryUri == null && existingSecondary == null ||
                            secondaryUri != null && existingSecondary != null &&
                                    secondaryUri.equals(existingSecondary.getUri()))) {
                if (!fragmentManager.getFragments().isEmpty()) {
                    return;
                }
            }
        }
        // An existing MapWebFragment of exactly that class, if it accepts the new map uri, is
        // updated in place rather than recreated.
        boolean isMapUri = EyeGuideCFApp.getInstance().mapHost.equals(primaryDesc.getUri().getHost());
        Fragment primaryFrag = null;
        if (isMapUri && leftFragment != null && leftFragment.getClass().equals(MapWebFragment.class) &&
                ((MapWebFragment) leftFragment).acceptsUri(primaryDesc.getUri())) {
            ((MapWebFragment) leftFragment).setUri(primaryDesc.getUri());
            primaryFrag = leftFragment;
        }

        // createFragment may yield null for pages that exist only as a detail fragment; the next
        // step handles that case.
        if (primaryFrag == null) {
            primaryFrag = IdUtils.createFragment(primaryDesc);
        }
        Fragment secondaryFrag;
        if (secondaryUri != null) {
            secondaryFrag = IdUtils.createSecondaryFragment(secondaryDesc);
        } else {
            // A single uri that yields a detail fragment is used as the secondary page. If it has
            // no primary fragment either, primaryUri becomes null and is filled in again further
            // down.
            secondaryFrag = IdUtils.createSecondaryFragment(primaryDesc);
            if (secondaryFrag != null) {
                secondaryDesc = primaryDesc;
                secondaryUri = primaryUri;
                if (primaryFrag == null) {
                    primaryUri = null;
                }
            }
        }
        // Neither pane can show the uri. A non-app uri with an activity that accepts it is opened
        // there; anything else is only logged, and history is untouched.
        if (primaryFrag == null && secondaryFrag == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, primaryUri);
            if (!IntentUris.isAppScheme(primaryUri.getScheme()) && intent.resolveActivity(getPackageManager()) != null) {
                Logger.info("starting intent for uri: " + primaryUri);
                startActivity(intent);
            } else {
                Logger.warn("undefined state");
            }
            return;
        }
        // In the single-pane layout a detail page takes the place of the main page in the left
        // pane.
        if (!masterDetailLayout) {
            if (secondaryFrag != null) {
                primaryFrag = secondaryFrag;
                primaryDesc = secondaryDesc;
            }
        } else {
            // In two panes the right pane always holds something, an EmptyFragment when there is
            // no detail page. It is rebuilt unless the new detail page has the same map path as
            // the one shown, in which case the map fragment stays.
            secondaryFrag = secondaryFrag != null ? secondaryFrag : new EmptyFragment();
            if (!IntentUris.isSameMapPath(secondaryUri, existingSecondary != null ? existingSecondary.getUri() : null) ||
                    secondaryFrag instanceof EmptyFragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (rightFragment != null) {
                    // The outgoing right fragment and its title are stored in the previous
                    // descriptor before it is replaced, so that entry keeps them.
                    if (existingSecondary != null) {
                        existingSecondary.setFragment(rightFragment);
                        if (rightToolbar.getTitle() != null) {
                            existingSecondary.setTitle(rightToolbar.getTitle().toString());
                        }
                    }
                    if (applySharedElementTransition(transaction, rightFragment, secondaryFrag,
                            secondaryDesc, existingSecondary)) {
                        transaction.replace(R.id.content_right, secondaryFrag);
                        Logger.info("add right fragment with animation: " + secondaryFrag.getClass());
                    } else {
                        transaction.remove(rightFragment).add(R.id.content_right, secondaryFrag);
                        Logger.info("add right fragment with remove: " + secondaryFrag.getClass());
                    }
                } else {
                    transaction.add(R.id.content_right, secondaryFrag);
                    Logger.info("add right fragment: " + secondaryFrag.getClass());
                }
                if (secondaryDesc != null) {
                    if (!TextUtils.isEmpty(secondaryDesc.getTitle())) {
                        rightToolbar.setTitle(secondaryDesc.getTitle());
                    }
                } else {
                    rightToolbar.setTitle(null);
                }
                setRightFragment(secondaryFrag);
                transaction.commit();
                setupToolbar(rightToolbar, rightFragment, rightMenuListener);
            }
            // A left pane that is still empty gets the start page next to the detail page.
            if (leftFragment == null && primaryFrag == null) {
                primaryUri = getStartUri();
                primaryFrag = IdUtils.createFragment(new PageDescriptor(primaryUri, null));
            }
        }
        // After a configuration change without a main page, the left pane is rebuilt from the
        // first descriptor of the history top.
        if (configChanging && masterDetailLayout && primaryFrag == null) {
            if (!historyStack.isEmpty()) {
                PageDescriptor desc = (PageDescriptor) ((HistoryEntry) historyStack.peek()).getDescriptors().firstElement();
                primaryFrag = IdUtils.createFragment(desc);
            }
        }
        // The left pane is replaced when the new fragment is a different object and either the map
        // path changed or only one pane exists. A reused MapWebFragment is the same object, so it
        // skips this.
        if (primaryFrag != null && !primaryFrag.equals(leftFragment) &&
                (!IntentUris.isSameMapPath(primaryUri, existingPrimary != null ? existingPrimary.getUri() : null) || !masterDetailLayout)) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (leftFragment != null) {
                PageDescriptor desc;
                // The outgoing left fragment is saved into the descriptor it was showing: the
                // primary one, except in a single pane where a pair's secondary page was displayed
                // there.
                if (masterDetailLayout || existingSecondary == null) {
                    desc = existingPrimary;
                } else {
                    desc = existingSecondary;
                }
                if (desc != null) {
                    desc.setFragment(leftFragment);
                    if (mainToolbar.getTitle() != null) {
                        desc.setTitle(mainToolbar.getTitle().toString());
                    }
                }
                if (applySharedElementTransition(transaction, leftFragment, primaryFrag, primaryDesc,
                        desc)) {
                    transaction.replace(R.id.content_left, primaryFrag);
                    Logger.info("add left fragment with animation: " + primaryFrag.getClass());
                } else {
                    transaction.remove(leftFragment).add(R.id.content_left, primaryFrag);
                    Logger.info("add left fragment with remove: " + primaryFrag.getClass());
                }
            } else {
                transaction.add(R.id.content_left, primaryFrag);
                Logger.info("add left fragment: " + primaryFrag.getClass());
            }
            // Leaving the intro page while tab bars are enabled and the intro is not completed
            // wipes the history and marks the intro shown, so back cannot return to it.
            if (leftFragment instanceof IntroWebFragment &&
                    AppSettings.isTabBarEnabled() && !AppSettings.isIntroCompleted()) {
                historyStack.removeAllElements();
                AppSettings.markIntroShown();
            }
            setLeftFragment(primaryFrag);
            transaction.commit();
            setupToolbar(mainToolbar, leftFragment, leftMenuListener);
        }
        // When only a detail page or no fragment resulted, primaryUri is taken from the history
        // top or the start page, so tab lookup and the history entry still have a main uri.
        if (primaryUri == null || primaryFrag == null) {
            if (historyStack.isEmpty()) {
                primaryUri = getStartUri();
            } else {
                PageDescriptor desc = (PageDescriptor) ((HistoryEntry) historyStack.peek()).getDescriptors().firstElement();
                primaryUri = desc.getUri();
            }
        }

        // Tab resolution order: the explicit tab, the tab of the primary uri, then of the
        // secondary uri. If that is not an existing tab, the tab of the history top is used, then
        // the configured start tab, then CATALOG.
        if (tab != null) {
            currentTab = tab;
        } else {
            currentTab = tabForUri(primaryUri);
            if (currentTab == null) {
                currentTab = tabForUri(secondaryUri);
            }
            if (currentTab == null || !this.hasTab(currentTab)) {
                if (historyStack.size() > 0) {
                    currentTab = ((HistoryEntry) historyStack.peek()).getTab();
                } else {
                    try {
                        String tabType = getStartControllerType();
                        TabController.TabType tabId = parseTabType(tabType);
                        TabController c = (TabController) this.tabControllers.get(tabId);
                        currentTab = c.getType();
                    } catch (Exception e) {
                        Logger.logException(e);
                        currentTab = TabController.TabType.CATALOG;
                    }
                    if (currentTab == null || !this.hasTab(currentTab)) {
                        currentTab = TabController.TabType.CATALOG;
                    }
                }
            }
        }
        highlightTab(currentTab);
        // History changes are skipped on the redisplay after a configuration change.
        if (!configChanging) {
            Stack<PageDescriptor> descriptors = new Stack<>();
            // An app-scheme page with a callback parameter, on either side, pops the history top
            // and pushes nothing.
            if ((primaryUri.getQueryParameter("callback") != null && IntentUris.isAppScheme(primaryUri.getScheme())) ||
                    (secondaryUri != null && secondaryUri.getQueryParameter("callback") != null &&
                            IntentUris.isAppScheme(secondaryUri.getScheme()))) {
                historyStack.pop();
            } else {
                descriptors.push(new PageDescriptor(primaryUri, null));
                if (secondaryUri != null) {
                    descriptors.push(new PageDescriptor(secondaryUri, null));
                }
                // A pair equal to the top entry is not pushed again.
                if (historyStack.isEmpty() || !descriptors.equals(((HistoryEntry) historyStack.peek()).getDescriptors())) {
                    // With more than one entry, a search or detail fragment in the secondary slot
                    // whose uri has a url parameter pops the top entry instead of pushing. A
                    // ResultFragment leaves history unchanged.
                    if (historyStack.size() > 1 && (secondaryFrag instanceof SearchFragment || secondaryFrag instanceof DetailFragment)
                            && secondaryUri != null && secondaryUri.getQueryParameter("url") != null) {
                        if (!(secondaryFrag instanceof ResultFragment)) {
                            historyStack.pop();
                        }
                    } else {
                        HistoryEntry entry = new HistoryEntry(currentTab, descriptors);
                        // At 30 entries the oldest is dropped before the push, so the stack stays
                        // at 30.
                        if (historyStack.size() == maxHistorySize) {
                            historyStack.removeElementAt(0);
                        }
                        historyStack.push(entry);
                    }
                }
            }
        }
        // Finally the pane sizes, orientation and system bars follow the new content, and both
        // one-shot flags are cleared.
        updateRightPaneWeight(primaryUri, secondaryUri);
        updateOrientation();
        updateSystemUi();
        configChanging = false;
        pendingResult = false;
    }

    /**
     * A fragment's title goes to the toolbar of its pane, and only while that toolbar is visible;
     * visibility is recomputed first because the fragment type may have changed.
     */
    @Override
    public void onFragmentTitle(Fragment fragment, String pageTitle) {
        updateToolbarVisibility();
        if (mainToolbar != null && leftToolbarContainer.getVisibility() == View.VISIBLE && fragment.equals(leftFragment)) {
            Logger.info("setActionBarTitle left " + pageTitle);
            mainToolbar.setTitle(pageTitle);
        }
        if (rightToolbar != null && rightToolbar.getVisibility() == View.VISIBLE && fragment.equals(rightFragment)) {
            Logger.info("setActionBarTitle right " + pageTitle);
            rightToolbar.setTitle(pageTitle);
        }
    }

    /**
     * Forwards fragment resume to both pane web fragments as onBeforeLoad; onFragmentsPause
     * forwards pause as onAfterLoad.
     */
    @Override
    protected void onFragmentsResume() {
        if (leftFragment != null && leftFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) leftFragment).onBeforeLoad();
        }
        if (rightFragment != null && rightFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) rightFragment).onBeforeLoad();
        }
    }

    /**
     * Shows a primary and an optional secondary uri without a forced tab or predecessor.
     */
    public void showUri(Uri primary, Uri secondary) {
        PageDescriptor primaryDesc = new PageDescriptor(primary, null);
        PageDescriptor secondaryDesc = new PageDescriptor(secondary, null);
        setViewForDescriptors(primaryDesc, secondaryDesc, null, null);
    }

    /**
     * Shows the splash asset named by the id as a banner overlay; empty ids are ignored.
     */
    @Override
    public void setSplashId(String assetName) {
        if (!TextUtils.isEmpty(assetName)) {
            String url = BannerManager.getInstance().getSplashPath(assetName);
            CalendarUtils.showBannerAsset(assetName, url, this);
        }
    }

    @Override
    protected void onFragmentsPause() {
        if (leftFragment != null && leftFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) leftFragment).onAfterLoad();
        }
        if (rightFragment != null && rightFragment instanceof BaseWebFragment2) {
            ((BaseWebFragment2) rightFragment).onAfterLoad();
        }
    }

    /**
     * Menu of the toolbar that belongs to the fragment's pane, or null for a fragment in neither
     * pane.
     */
    public Menu findMenuFor(BaseWebFragment2 fragment) {
        if (fragment.equals(leftFragment)) {
            if (mainToolbar != null) {
                return mainToolbar.getMenu();
            }
        } else if (fragment.equals(rightFragment)) {
            if (rightToolbar != null) {
                return rightToolbar.getMenu();
            }
        }
        return null;
    }

    @Override
    public void onFavoritesUpdated(List updatedFavorites) {
        updateFavorites(updatedFavorites);
    }

    /**
     * Runs on each resume. Without a returned activity result, it opens a link that BannerManager
     * left pending, or otherwise considers the review prompt. After a result, it consumes the flag
     * and opens the returned link, or else considers the review prompt.
     */
    protected void processStartup() {
        if (!activityResultReceived) {
            String source = BannerManager.getInstance().getPendingUrl();
            if (!TextUtils.isEmpty(source)) {
                CalendarUtils.openPendingUri(this, source, BannerManager.getInstance().getPendingSource());
            } else {
                checkReviewPrompt();
            }
        } else {
            activityResultReceived = false;
            if (!TextUtils.isEmpty(pendingLink)) {
                openExternal(Uri.parse(pendingLink));
                pendingLink = null;
            } else {
                checkReviewPrompt();
            }
        }
    }

    /**
     * With history [A, B, C], back shows B. With one entry and a call in progress, the call page
     * is replaced by the start page. Otherwise the first back shows a toast and the second
     * finishes; any navigation in between resets the toast step. Always reports the key as
     * handled.
     */
    @Override
    public boolean handleBackPress() {
        if (historyStack.size() > 1) {
            Logger.info("back");
            HistoryEntry d = (HistoryEntry) historyStack.pop();
            resetListAdapter();
            popHistory(d);
        } else if (historyStack.size() == 1 && leftFragment instanceof CallFragment) {
            historyStack.pop();
            openExternal(getStartUri());
        } else if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.back_to_exit), Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Requests review info and, through onReviewRequested, launches the in-app review flow;
     * failures are only logged.
     */
    protected void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> requestTask = manager.requestReviewFlow();
        requestTask.addOnCompleteListener(t -> onReviewRequested(manager, t))
                .addOnFailureListener(e -> onReviewRequestError(e));
    }

    /**
     * Hands a list adapter to the next page and shows that page. Adapters with headers are
     * wrapped, and the position is mapped past the headers. When an adapter was already handed
     * over, collapseHistory drops the previous entry, so repeated list displays replace each
     * other.
     */
    @Override
    public void showList(Uri uri, ListAdapter adapter, int position) {
        boolean refresh = listAdapter != null;
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderAdapterWrapper wrapper = new HeaderAdapterWrapper((HeaderViewListAdapter) adapter);
            listAdapter = wrapper;
            listPosition = wrapper.mapPosition(position);
        } else {
            this.listAdapter = adapter;
            this.listPosition = position;
        }
        showUri(uri, null);
        if (refresh) {
            collapseHistory();
        }
    }

    /**
     * Builds a dialog through the requesting fragment; without one, asks the left and then the
     * right pane fragment. Returns null when none of them can.
     */
    @Override
    protected Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (dialogRequester != null) {
            dialog = dialogRequester.onCreateDialog(id, args);
        } else {
            Logger.info("WARNING: dialogRequester null, custom dialogs must be opened using dialogRequester (ID = " + id + ")");
            if (leftFragment != null) {
                dialog = leftFragment instanceof BaseWebFragment2 ? ((BaseWebFragment2) leftFragment).onCreateDialog(id, args) : null;
            }
            if (dialog == null && rightFragment != null) {
                dialog = rightFragment instanceof BaseWebFragment2 ? ((BaseWebFragment2) rightFragment).onCreateDialog(id, args) : null;
            }
        }
        return dialog;
    }

    /**
     * Removes reload=true from those descriptors of the history top whose pane fragment was built
     * from that uri.
     */
    @Override
    public void removeReloadParams() {
        if (!historyStack.isEmpty()) {
            Logger.verbose("removeReloadUriParam");
            Stack desc = ((HistoryEntry) historyStack.peek()).getDescriptors();
            PageDescriptor primary;
            PageDescriptor secondary;
            if (desc.size() == 1) {
                primary = (PageDescriptor) desc.peek();
                secondary = null;
            } else {
                primary = (PageDescriptor) desc.elementAt(desc.size() - 2);
                secondary = (PageDescriptor) desc.peek();
            }
            removeReloadParam(primary, leftFragment);
            if (secondary != null) {
                removeReloadParam(secondary, rightFragment);
            }
        }
    }

    /**
     * Builds the UI after BaseActivity setup, returning early unless redirectToStart reports
     * false. It restores history from the saved state and checks for a camera. It records the
     * rotation and the fragment manager before resetUI builds the layout, then handles the launch
     * intent; restored history makes that intent show its top entry again.
     */
    @Override
    protected void initializeUi(Bundle savedInstanceState) {
        long version = VersionProvider.getVersion(ServerFlavor.WEB);
        Logger.info("initializeUI " + version);
        boolean restore = false;
        if (redirectToStart(getIntent(), false)) {
            Logger.info("callingStartActivity");
            return;
        }

        registerShutdownReceiver();

        if (savedInstanceState != null) {
            Parcelable[] items = savedInstanceState.getParcelableArray("egcf-history");
            historyStack = new Stack();
            for (Parcelable item : items) {
                HistoryEntry he = (HistoryEntry) item;
                historyStack.push(he);
            }
            restore = !historyStack.isEmpty();
        }

        if (historyStack == null) {
            historyStack = new Stack();
        }
        qrScannerAvailable = CalendarUtils.hasCamera(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        lastRotation = display.getRotation();
        Logger.info("getRotation " + display.getRotation());
        pendingResult = false;
        fragmentManager = this.getSupportFragmentManager();

        resetUI(getResources().getConfiguration().orientation);

        handleStartIntent(getIntent(), restore);
    }

    /**
     * Finishes the activity it was created with when the shutdown action arrives;
     * registerShutdownReceiver registers it through LocalBroadcastManager.
     */
    public final class ShutdownReceiver extends BroadcastReceiver {

        final BaseActivity activity;

        public ShutdownReceiver(BaseActivity baseActivity) {
            activity = baseActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EYEGUIDECFACTIVITY_SHUTDOWN".equals(intent.getAction())) {
                Logger.info("received EYEGUIDECFACTIVITY_SHUTDOWN");
                activity.finish();
            }
        }
    }
}
