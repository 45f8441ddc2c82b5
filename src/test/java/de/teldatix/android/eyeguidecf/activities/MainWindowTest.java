/*
 * Shared launch helpers, used statically by the other test classes, and tests of the main window's
 * navigation. launch runs the real startup path. StartActivity is built from a launcher or VIEW
 * intent, the intent it starts next is taken, an optional hook edits the configuration, and that
 * intent builds the EgcfFragmentActivity. shownUri reads the uri argument of the fragment in the
 * left pane, and most navigation checks rely on it. The tests cover tabs, back handling, routing
 * of egcf links by host, local push, the test-configuration restart and tagged links.
 */
package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.widget.TabHost;
import android.widget.TabWidget;


import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import account.KioskLocationManager;
import app.util.DataStore;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import app.web.WebFragment;
import de.teldatix.android.eyeguidecf.R;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	/**
	 * Opens the app as the launcher does, through StartActivity into the main window
	 */
	public static EgcfFragmentActivity launch(Uri data) {
		return launch(data, () -> {
		});
	}

	/**
	 * Opens the app, changing the configuration that StartActivity loaded before the main window opens
	 */
	public static EgcfFragmentActivity launch(Uri data, Runnable configure) {
		// A null URI gives a plain launcher start, and any other URI travels as ACTION_VIEW data.
		Intent launcher = data != null ? new Intent(Intent.ACTION_VIEW, data)
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// The main window is built from the exact intent StartActivity started, so any extras it
		// added are kept.
		Intent next = shadowOf(start).getNextStartedActivity();
		// The hook runs between the two activities: after StartActivity has loaded the
		// configuration and before the main window reads it.
		configure.run();
		EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class, next).setup().get();
		// Drains posted work so that fragments are attached when launch returns.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (work of background threads), for five seconds at most
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 25 ms is about five seconds. Each sleep gives background threads time, and
		// each idle runs their posted callbacks on the main looper. The final assertion fails the
		// test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Stores a document on the stand-in server, as the maker's backend would hold it
	 */
	public static void putDocument(stubs.BackendStub backend, String path, String body) throws java.io.IOException {
		// Sends the body as a UTF-8 PUT to the local server at the given path.
		java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + backend.getPort() + path).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (java.io.OutputStream out = put.getOutputStream()) {
			out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the reply, so the document is stored
		// once this passes. Any status other than 200 fails the test.
		assertEquals(java.net.HttpURLConnection.HTTP_OK, put.getResponseCode());
	}

	public static Uri shownUri(EgcfFragmentActivity main) {
		Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.content_left);
		// The fragment in the left pane must carry its address as the uri argument. If it has no
		// arguments, getString is called on null and throws NullPointerException.
		return Uri.parse(left.getArguments().getString("uri"));
	}

	@Test
	public void startShowsOneTabPerControllerAndTheStartPage() {
		EgcfFragmentActivity main = launch(null);
		// The default configuration has five controllers and therefore five tabs, and it opens on
		// the home page. A startController that is not among them falls back to the home page.
		assertEquals(5, ((TabWidget) main.findViewById(android.R.id.tabs)).getTabCount());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_left) instanceof WebFragment);
		assertEquals("/ihome.html", shownUri(main).getPath());
		// a start tab that is not configured: the home page
		main = launch(null, () -> EyeGuideCFApp.getInstance().getConfig().put("startController", "FAVORITES"));
		assertEquals("/ihome.html", shownUri(main).getPath());
	}

	@Test
	public void tabsOpenTheirPagesAndBackWalksTheHistory() {
		EgcfFragmentActivity main = launch(null);
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		// Clicking tab 1 must both show the highlights page and make that tab current.
		tabs.getChildTabViewAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/highlights.html", shownUri(main).getPath());
		assertEquals(1, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());

		// The first back returns to the previous page. At the root, the next back only shows a
		// toast, and the one after that finishes the activity.
		main.handleBackPress();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/ihome.html", shownUri(main).getPath());
		main.handleBackPress();
		assertEquals(main.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.handleBackPress();
		assertTrue(main.isFinishing());
	}

	@Test
	public void appLinksOpenTheirPagesAndOpenExternalRoutesByHost() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://page/index.html"));
		assertEquals("/index.html", shownUri(main).getPath());

		// Hosts that name a controller or home replace the left pane. Web, package and file links
		// start external activities instead, a package link through the market scheme. An auth
		// link adds a fragment tagged show.
		main.openExternal(Uri.parse("egcf://controller?controllerType=MAP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/hallplan.html", shownUri(main).getPath());
		main.openExternal(Uri.parse("egcf://home"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/ihome.html", shownUri(main).getPath());

		main.openExternal(Uri.parse("egcf://web?url=https%3A%2F%2Ffair.example%2Fplan"));
		assertEquals("https://fair.example/plan", shadowOf(main).getNextStartedActivity().getDataString());
		main.openExternal(Uri.parse("egcf://package?id=org.example.absent"));
		assertEquals("market://details?id=org.example.absent", shadowOf(main).getNextStartedActivity().getDataString());
		main.openExternal(Uri.parse("file:///sdcard/plan.pdf"));
		assertEquals("file:///sdcard/plan.pdf", shadowOf(main).getNextStartedActivity().getDataString());
		main.openExternal(Uri.parse("egcf://auth?type=lecture"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("show"));
	}

	@Test
	public void pushLocalNotifiesAndTheTestHostRestarts() {
		// pushlocal posts a notification whose title comes from the title parameter.
		launch(Uri.parse("egcf://pushlocal?title=Welcome&message=Doors%20open&url=egcf%3A%2F%2Fpage%2Findex.html"));
		NotificationManager notifications = (NotificationManager) EyeGuideCFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Welcome", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

		// testconfig stores its parameters as settings, so 7 replaces the default 45. Within two
		// seconds it then starts StartActivity again and finishes the window.
		EgcfFragmentActivity main = launch(Uri.parse("egcf://testconfig?kioskAdTimeout=7"));
		assertEquals(7, EyeGuideCFApp.getInstance().getLong("kioskAdTimeout", 45));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void taggedLinksFollowTheirRules() {
		EgcfFragmentActivity main = launch(null);
		// Tag links open pages, and company links open only when the id is in the local companies
		// table. Stand links set the current kiosk stand, hall links show a dialog, and a link to
		// an unknown host is refused with false.
		assertTrue(main.handleTaggedUri("https://fair.example/tag/HL", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/highlights.html", shownUri(main).getPath());

		ContentValues company = new ContentValues();
		company.put("id", "C7");
		DataStore.getInstance().getDatabase().insert(DataStore.TABLE_COMPANIES, null, company);
		assertTrue(main.handleTaggedUri("https://fair.example/company/C7", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C7", shownUri(main).getQueryParameter("id"));
		assertFalse(main.handleTaggedUri("https://fair.example/company/unknown", false));

		assertTrue(main.handleTaggedUri("https://fair.example/stand?standId=S12", false));
		assertEquals("S12", KioskLocationManager.getInstance().getCurrentStand());

		assertTrue(main.handleTaggedUri("https://fair.example/innovation?hall=3", false));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.handleTaggedUri("https://elsewhere.example/", false));
	}
}
