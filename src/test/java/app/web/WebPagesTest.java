/*
 * Robolectric tests of the web-page fragments that the main window shows for app links: plain
 * pages, the intro consent page, the start page and the loading page. Each test launches through
 * MainWindowTest.launch and takes the fragment in the left content pane with page. It then drives
 * that fragment by calling its WebViewClient or WebChromeClient callbacks by hand, since the
 * shadow WebView records loads and renders nothing. Feedback is uploaded to a local BackendStub
 * server off the main thread, so that test polls for the toast.
 */
package app.web;

import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.idle;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.core.AppSettings;
import data.BookmarkStore;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/**
	 * Unchecked cast to whatever fragment type the caller assigns the result to. A wrong type
	 * fails with ClassCastException at that assignment.
	 */
	private static <T> T page(EgcfFragmentActivity main) {
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_left);
	}

	@Test
	public void pagesLoadAssetsWebAddressesAndHtml() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://page/index.html?title=Opening%20hours"));
		WebFragment page = page(main);
		assertEquals("file:///android_asset/index.html?title=Opening%20hours", shadowOf(page.webView).getLastLoadedUrl());
		assertEquals("Opening hours", ((Toolbar) main.findViewById(R.id.action_toolbar)).getTitle().toString());

		// A percent-encoded url parameter is decoded and loaded as it stands.
		main.openExternal(Uri.parse("egcf://page?url=http%3A%2F%2F127.0.0.1%3A8089%2Fagenda.html"));
		idle();
		assertEquals("http://127.0.0.1:8089/agenda.html", shadowOf(((WebFragment) page(main)).webView).getLastLoadedUrl());
		// its cookies go with it where the settings say so
		EyeGuideCFApp.getInstance().getConfig().put("clearCookies", true);
		CookieManager.getInstance().setCookie("http://127.0.0.1:8089/", "session=1");
		// With clearCookies set, opening another page removes the cookie stored for the earlier
		// host. HTML passed as stringdata goes through loadData instead of loadUrl.
		main.openExternal(Uri.parse("egcf://page?stringdata=" + Uri.encode("<h1>Welcome</h1>")));
		idle();
		assertTrue(shadowOf(((WebFragment) page(main)).webView).getLastLoadData().data.contains("Welcome"));
		assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:8089/"));

		// a page opened without a title shows its document's
		main.openExternal(Uri.parse("egcf://page/highlights.html"));
		idle();
		WebView view = ((WebFragment) page(main)).webView;
		// The shadow WebView never loads anything, so the title callback is invoked directly to
		// stand for the document's title arriving.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Highlights of the fair");
		assertEquals("Highlights of the fair", ((Toolbar) main.findViewById(R.id.action_toolbar)).getTitle().toString());
	}

	@Test
	public void menuBookmarksSharesAndOpensHelp() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://page/index.html"));
		WebFragment page = page(main);
		Menu menu = main.findMenuFor(page);
		// On the first page the bookmark item stays hidden, and it appears once a link inside the
		// page has finished loading.
		page.getWebClient().onPageFinished(page.webView, "file:///android_asset/index.html");
		assertFalse(menu.findItem(R.id.fragment_menu_bookmark).isVisible());
		// a link inside the page: its title, then the end of its load
		page.webView.loadUrl("file:///android_asset/highlights.html");
		shadowOf(page.webView).getWebChromeClient().onReceivedTitle(page.webView, "Highlights");
		page.getWebClient().onPageFinished(page.webView, "file:///android_asset/highlights.html");
		assertTrue(menu.findItem(R.id.fragment_menu_bookmark).isVisible());
		assertTrue(page.onMenuItemSelected(menu.findItem(R.id.fragment_menu_bookmark)));
		// Selecting the item bookmarks the page's own address, index.html, not the link that was
		// loaded inside it.
		assertTrue(BookmarkStore.getInstance().isBookmarked("file:///android_asset/index.html"));

		// The URL item shows a dialog, and the internal-help item starts an activity with the
		// configured help address.
		assertTrue(page.onMenuItemSelected(menu.findItem(R.id.fragment_menu_url)));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page.onMenuItemSelected(menu.findItem(R.id.fragment_menu_internalhelp)));
		assertEquals("https://fair.example/help", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backGoesBackInsideThePageAndFeedPagesReload() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://page/news.html"));
		WebFragment page = page(main);
		// Opening news.html reloads the view once, which the test treats as a feed page.
		assertEquals(1, shadowOf(page.webView).getReloadInvocations());

		page.getWebClient().onPageFinished(page.webView, "file:///android_asset/news.html");
		shadowOf(page.webView).pushEntryToHistory("file:///android_asset/news.html");
		shadowOf(page.webView).pushEntryToHistory("file:///android_asset/highlights.html");
		page.getWebClient().onPageFinished(page.webView, "file:///android_asset/highlights.html");
		// Two history entries make the view able to go back, so the back key is consumed by its
		// goBack instead of leaving the page.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
	}

	@Test
	public void feedbackIsUploadedWithItsSubject() throws Exception {
		BackendStub backend = new BackendStub(0);
		try {
			EgcfFragmentActivity main = launch(Uri.parse("egcf://page/index.html"));
			// The address template is set after launch with $(NAME) left in place for the app to
			// fill.
			EyeGuideCFApp.getInstance().getConfig().put("crashreport_url",
					"http://127.0.0.1:" + backend.getPort() + "/feedback?name=$(NAME)");
			WebFragment page = page(main);
			// A feedback link with subject and message makes the app POST to the server, which
			// records the query as post[0] and the body as post[1]. The subject in the query only
			// has to end with Map, so a prefix is allowed.
			page.getWebClient().shouldOverrideUrlLoading(page.webView, "egcf://feedback?subject=Map&message=Hall%202%20is%20missing");
			waitForToast();
			assertTrue(ShadowToast.showedToast(main.getString(R.string.lbl_feedback_sent)));
			String[] post = backend.getPosts("/feedback").get(0);
			assertEquals("Hall 2 is missing", post[1]);
			assertTrue(Uri.parse("http://stub/?" + post[0]).getQueryParameter("subject").endsWith("Map"));

			backend.stop();
			// Reset so that the next wait sees only the toast of the second upload.
			ShadowToast.reset();
			page.getWebClient().shouldOverrideUrlLoading(page.webView, "egcf://feedback?subject=Map&message=Again");
			waitForToast();
			// With the server stopped, the same kind of link must give the failure toast.
			assertTrue(ShadowToast.showedToast(main.getString(R.string.lbl_feedback_failure)));
		} finally {
			// stop runs here as well, after the earlier stop, so the server ends even when an
			// assertion fails.
			backend.stop();
		}
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about five seconds, draining the main looper each
	 * time so a toast posted from the upload work gets shown. It returns quietly on timeout and
	 * leaves the failure to the caller's assertion.
	 */
	private static void waitForToast() throws InterruptedException {
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void introKeepsConsentAndChecksThePassword() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://intro/intro.html"));
		IntroWebFragment intro = page(main);
		WebView view = intro.webView;
		assertTrue(intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/close?action=reject")));
		assertFalse(AppSettings.isTrackingEnabled());
		intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/close?action=accept"));
		assertTrue(AppSettings.isTrackingEnabled());

		intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/checkbox?id=newsletter&checked=true"));
		assertEquals(Collections.singleton("newsletter"), AppSettings.getCheckedIds());
		intro.onPageFinished(view);
		assertEquals("javascript: setCheckboxEnabled('newsletter');", shadowOf(view).getLastLoadedUrl());
		intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/close"));
		assertFalse(AppSettings.hasPendingChanges());

		EyeGuideCFApp.getInstance().getConfig().put("password", "fair2026");
		intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/close?action=login"));
		// For login the app evaluates JavaScript to read the entered password, and the callback is
		// fed a JSON string with its quotes. A wrong value shows a dialog, while the configured
		// value moves on to the home page.
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"wrong\"");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		intro.shouldOverrideUrl(view, Uri.parse("egcf://intro/close?action=login"));
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"fair2026\"");
		idle();
		assertEquals("/ihome.html", ((BaseWebFragment2) page(main)).getUri().getPath());
	}

	@Test
	public void startButtonAndLoadingView() {
		EgcfFragmentActivity main = launch(Uri.parse("egcf://start/welcome.html"));
		ClickableFragment start = page(main);
		start.getView().findViewById(R.id.start_button).performClick();
		idle();
		assertEquals("/ihome.html", ((BaseWebFragment2) page(main)).getUri().getPath());

		main.openExternal(Uri.parse("egcf://loading/ihome.html"));
		idle();
		SwitchableWebFragment loading = page(main);
		assertEquals(View.VISIBLE, loading.progressContainer.getVisibility());
		assertEquals(View.GONE, loading.webView.getVisibility());
		loading.onPageFinished(loading.webView);
		assertEquals(View.VISIBLE, loading.webView.getVisibility());
		assertNotNull(loading.getUri());
	}
}
