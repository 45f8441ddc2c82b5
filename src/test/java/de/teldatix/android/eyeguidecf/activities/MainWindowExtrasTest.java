/*
 * Robolectric tests of main window features switched on by configuration. They cover kiosk banners
 * and the inactivity timeout, page banners, RSS feeds and favourite-change sync against a local
 * BackendStub server, the exact-alarm permission and review prompts, and two panes on large
 * landscape screens. Configuration is changed in the launch hook so that it applies before the
 * main window reads it. Banner images are written as PNG files through AssetLoader before launch,
 * and background work is awaited by polling with looper idles.
 */
package de.teldatix.android.eyeguidecf.activities;

import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.launch;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.shownUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.AppSettings;
import app.util.DataStore;
import app.web.BaseWebFragment;
import app.web.EmptyFragment;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import stubs.BackendStub;
import util.ConfigMap;

@RunWith(RobolectricTestRunner.class)
public class MainWindowExtrasTest {

	/**
	 * The shared configuration map. Changes made through it are seen by every later launch in the
	 * same test.
	 */
	private static ConfigMap config() {
		return EyeGuideCFApp.getInstance().getConfig();
	}

	@Test
	public void kioskTopBannerShowsAndInactivityReturnsToStart() throws Exception {
		AssetLoader.INSTANCE.prepare();
		// The banner image is written through AssetLoader before launch, so the main window finds
		// it when it builds the banner.
		try (FileOutputStream out = new FileOutputStream(AssetLoader.INSTANCE.getFile("kiosktop.png"))) {
			Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		EgcfFragmentActivity main = launch(null, () -> {
			config().put("kioskTopBannerId", "kiosktop");
			config().put("kioskTopBannerDestination", "egcf://page/highlights.html");
			// The timeout is 5 seconds, so idling 6 seconds after the banner's destination has
			// opened must bring back the home page.
			config().put("kioskTimeout", 5);
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.banner_top).getVisibility());

		main.findViewById(R.id.banner_top).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/highlights.html", shownUri(main).getPath());
		// Advances the paused looper clock by 6 s, past the 5 s kiosk timeout, which runs the
		// delayed return.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("/ihome.html", shownUri(main).getPath());
	}

	@Test
	public void pageBannerAndFirstStartTabHighlight() throws Exception {
		AssetLoader.INSTANCE.prepare();
		try (FileOutputStream out = new FileOutputStream(AssetLoader.INSTANCE.getFile("sponsor.png"))) {
			Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A bannerId in the page link makes the page banner indicator visible.
		EgcfFragmentActivity main = launch(android.net.Uri.parse("egcf://page/index.html?bannerId=sponsor"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());

		// The tab bar is laid out by hand at a real size, and the looper is then idled so that the
		// first-start highlight can run. The test checks that highlight through isSplashVisible.
		main.findViewById(android.R.id.tabs).layout(0, 0, 320, 48);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isSplashVisible());
	}

	@Test
	public void feedsAndChangedFavoritesReachTheTabsAndTheVisitor() throws Exception {
		BackendStub backend = new BackendStub(0);
		try {
			String feed = "http://127.0.0.1:" + backend.getPort() + "/feeds/rss.rss";
			MainWindowTest.putDocument(backend, "/feeds/rss.rss", "<rss><channel><item><guid>n1</guid><title>Opening</title><category>4</category></item>"
					+ "<item><guid>n2</guid><title>Keynote</title></item></channel></rss>");

			// the sync finds a favorite event changed since the last one
			ContentValues event = new ContentValues();
			event.put("id", "E1");
			DataStore.getInstance().getDatabase().insert(DataStore.TABLE_EVENTS, null, event);
			MainWindowTest.putDocument(backend, "/favorites", "[{\"id\": \"E1\", \"type\": \"event\", \"changed\": true}]");
			launch(null, () -> config().put("favoritesSyncUrl", "http://127.0.0.1:" + backend.getPort() + "/favorites"));
			// The sync runs in the background, so the test waits until the flag is set before the
			// next launch.
			MainWindowTest.waitFor(() -> EyeGuideCFApp.getInstance().getFlagValue("checkFavChanges", false));

			EgcfFragmentActivity main = launch(null, () -> config().put("rssFeedUrls", new Object[]{feed}));
			NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			TextView badge = ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).findViewById(R.id.badge);
			// Polls for about five seconds until the badge turns visible, idling the main looper
			// after each sleep.
			for (int i = 0; i < 100 && badge.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("2", badge.getText().toString());

			// a hall's code with new messages: the news page shows them under the dialog
			assertTrue(main.handleTaggedUri("https://fair.example/innovation?hall=4", false));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("/news.html", shownUri(main).getPath());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void exactAlarmsAskForPermissionAndReviewPastTheThreshold() throws Exception {
		ConfigMap notification = new ConfigMap();
		notification.put("id", "keynote");
		// 3_600_000 ms is one hour from now, so the notification lies in the future and needs an
		// alarm.
		notification.put("date", new Date(System.currentTimeMillis() + 3_600_000));
		notification.put("title", "Keynote");
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		AppSettings.setUsageSeconds(5);
		EgcfFragmentActivity main = launch(null, () -> {
			config().put("timedNotifications", new Object[]{notification});
			TimedNotificationManager.scheduleNext();
			config().put("launchThreshold", 1);
		});
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_permission_alarms"));
		// past the threshold the review flow is asked for, which fails politely without Google Play
		MainWindowTest.waitFor(MainWindowExtrasTest::reviewAsked);

		// Clears earlier logs so that reviewAsked only sees what the second launch writes.
		ShadowLog.reset();
		launch(null, () -> config().put("launchThreshold", 10));
		assertFalse(reviewAsked());
	}

	private static boolean reviewAsked() {
		// Detects the review request by the log line written under the app's tag when that request
		// fails.
		return ShadowLog.getLogsForTag("eyeguideCF").stream().anyMatch(log -> log.msg.equals("requestReviewFlow failed"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeLandscapeScreensShowTwoPanesAndTheDrawer() {
		EgcfFragmentActivity main = launch(null);
		assertTrue(main.isMasterDetailLayout());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_right) instanceof EmptyFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_toggle).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.pane_menu) instanceof BaseWebFragment);
	}
}
