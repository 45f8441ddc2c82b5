/*
 * Robolectric tests that drive the event detail page from start to finish. Each test launches the
 * app on an egcf uri. Before the page loads, the launch writes a catalogue with times relative to
 * now and points the event and reservation addresses at a local BackendStub. The test then waits
 * until the page shows either a title or its unavailable dialog. Helpers read views through the
 * fragment's rootView, click and then let queued work run, seed server documents, and count rows
 * in the app's records table, so each test can check rendering, intents, reservation states and
 * ratings against what the server received.
 */
package app.event.detail;

import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.idle;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.launch;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.putDocument;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.waitFor;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.shownUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;
import app.util.DataStore;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {
	/**
	 * Built per test instance and stopped after each test; its port is only read through getPort,
	 * so every server address is built at run time.
	 */
	private final BackendStub backend;
	/**
	 * Activity of the latest launch; open, page and some tests reassign it, and shownUri,
	 * findMenuFor and the started-activity checks read from it.
	 */
	private EgcfFragmentActivity main;

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own BackendStub
	 * and documents put by one test never reach another.
	 */
	public EventDetailTest() throws Exception {
		backend = new BackendStub(0);
	}

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * The test catalogue as a download, its times $(h) set to h hours from now
	 */
	private void downloadCatalog() throws Exception {
		String text;
		try (InputStream in = getClass().getResourceAsStream("catalog.json")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The format writes a literal Z after a UTC time, so each substituted value is an ISO
		// instant that matches the catalogue's UTC fields.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Matches $(n) with an optional minus sign: $(3) becomes now plus 3 × 3 600 000 = 10 800
		// 000 ms, and $(-2) becomes two hours ago.
		Matcher hours = Pattern.compile("\\$\\((-?\\d+)\\)").matcher(text);
		StringBuffer dated = new StringBuffer();
		while (hours.find()) {
			// appendReplacement copies the text before the match plus the formatted time; the
			// formatted date holds no $ or backslash, so it is not read as a group reference.
			hours.appendReplacement(dated, iso.format(new Date(System.currentTimeMillis() + Long.parseLong(hours.group(1)) * 3600000L)));
		}
		// appendTail adds the text after the last match; the file goes to the directory
		// AssetLoader hands out for downloads, so the app reads it as a fetched catalogue.
		Files.write(new File(AssetLoader.INSTANCE.getDirectory(true), "catalog.json").toPath(),
				hours.appendTail(dated).toString().getBytes(StandardCharsets.UTF_8));
	}

	private String server() {
		// Both eventsUrl and reservationUrl get this same base, so paths such as /events/X9 and
		// /events/T2/status are served by the one backend.
		return "http://127.0.0.1:" + backend.getPort() + "/events";
	}

	/**
	 * Opens the uri in the started app, the stand-in as its event and reservation server, and waits for the page
	 */
	private EventDetailFragment open(String uri) throws Exception {
		// The lambda runs as part of the launch, before the page loads; the checked exception from
		// downloadCatalog is wrapped so a failed write still stops the launch.
		main = launch(Uri.parse(uri), () -> {
			try {
				downloadCatalog();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			EyeGuideCFApp.getInstance().getConfig().put("eventsUrl", server());
			EyeGuideCFApp.getInstance().getConfig().put("reservationUrl", server());
		});
		return page();
	}

	/**
	 * Idles first so fragment transactions have run, then takes whatever fragment sits in the left
	 * content pane; the cast fails if it is not an event page.
	 */
	private EventDetailFragment page() throws Exception {
		idle();
		EventDetailFragment page = (EventDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_left);
		// The two ways a load ends are an event found (non-empty title) or no event (dialog set);
		// the page is returned in either case for the caller to check.
		waitFor(() -> page.unavailableDialog != null || text(page, R.id.textTitle).length() > 0);
		return page;
	}

	private static String text(EventDetailFragment page, int id) {
		// Buttons are TextView subclasses, so this also reads labels such as button_date and
		// button_website.
		return ((TextView) page.rootView.findViewById(id)).getText().toString();
	}

	private static void click(EventDetailFragment page, int id) {
		page.rootView.findViewById(id).performClick();
		// Idling after the click lets posted work and navigation finish before the caller asserts.
		idle();
	}

	private void put(String path, String body) throws Exception {
		putDocument(backend, path, body);
	}

	private static int records(String kind) {
		// count(*) always yields one row, so moveToFirst succeeds and a kind with no rows returns
		// 0; the cursor is closed by try-with-resources.
		try (Cursor c = DataStore.getInstance().getDatabase().rawQuery("SELECT count(*) FROM records WHERE kind = ?", new String[]{kind})) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Native graphics mode runs the Bitmap creation and PNG compression below through real
	 * graphics code.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheEventOfItsHostAndClosesForAnUnknownOne() throws Exception {
		// a downloaded gallery picture
		AssetLoader.INSTANCE.prepare();
		// prepare runs before getFile; the 4×4 PNG written here is the gallery picture whose icon
		// is asserted visible further down.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(AssetLoader.INSTANCE.getFile("photos.png"))) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		EventDetailFragment page = open("egcf://eventdetail?id=T1");
		assertEquals("Keynote talk", text(page, R.id.textTitle));
		assertEquals("What comes next", text(page, R.id.textSubtitle));
		// Catalogue times move with the clock, so the expected label is built by the same
		// formatter from the event's own start and end.
		assertEquals(AppUtils.formatDateRange(page.event.getStartDate(), page.event.getEndDate()), text(page, R.id.button_date));
		assertEquals("Hall 1", text(page, R.id.textLocation));
		assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.event_badge).getVisibility());
		assertEquals(2, ((ViewGroup) page.rootView.findViewById(R.id.layoutDescription)).getChildCount());
		assertEquals("Fair: The fair", text(page, R.id.button_organizers));
		ViewGroup info = page.rootView.findViewById(R.id.layoutInfo);
		assertEquals("Keynote", ((TextView) info.getChildAt(0)).getText().toString());
		assertEquals("The fair", ((TextView) info.getChildAt(1)).getText().toString());
		ViewGroup organizers = page.rootView.findViewById(R.id.organizersContainer);
		assertEquals(2, organizers.getChildCount());
		ViewGroup links = page.rootView.findViewById(R.id.layoutEvent);
		assertEquals("Workshop", ((TextView) links.getChildAt(1)).getText().toString());
		assertEquals("Robotics, Hall 3", ((TextView) links.getChildAt(2)).getText().toString());
		ViewGroup related = page.rootView.findViewById(R.id.linkedEventsContainer);
		assertEquals("Workshop", ((TextView) related.getChildAt(0)).getText().toString());
		ViewGroup galleries = page.rootView.findViewById(R.id.galleriesContainer);
		assertEquals(2, galleries.getChildCount());
		assertEquals(View.VISIBLE, galleries.findViewById(R.id.item_icon).getVisibility());
		// Child 1 of the event links is the linked Workshop event; clicking it must navigate to a
		// page whose id is T2.
		links.getChildAt(1).performClick();
		idle();
		assertEquals("T2", shownUri(main).getQueryParameter("id"));

		// Catalogue event T3 shows Cancelled where the date range would be.
		assertEquals("Cancelled", text(open("egcf://eventdetail?id=T3"), R.id.button_date));

		// X9 exists only on the server, and its parent is named by slug; the parent document is
		// put under that slug path but carries another id.
		put("/events/X9", "{\"id\": \"X9\", \"title\": \"Remote talk\", \"start\": \"2030-01-01T10:00:00Z\", \"end\": \"2030-01-01T11:00:00Z\","
				+ " \"parent\": \"spring-fair\"}");
		put("/events/spring-fair", "{\"id\": \"P7\", \"slug\": \"spring-fair\", \"title\": \"Spring fair\", \"category\": \"Fair\"}");
		page = open("egcf://lecture?id=X9");
		assertEquals("Remote talk", text(page, R.id.textTitle));
		// the parent only the event server holds
		assertEquals("Fair: Spring fair", text(page, R.id.button_organizers));
		// Clicking the organizer line opens the parent; page() then fetches the fragment that
		// replaced this one in the same activity.
		click(page, R.id.button_organizers);
		assertEquals("Spring fair", text(page(), R.id.textTitle));
		// a parent that neither the server nor the catalogue holds
		put("/events/X8", "{\"id\": \"X8\", \"title\": \"Lost talk\", \"start\": \"2030-01-01T10:00:00Z\", \"end\": \"2030-01-01T11:00:00Z\", \"parent\": \"gone\"}");
		page = open("egcf://lecture?id=X8");
		assertEquals("Lost talk", text(page, R.id.textTitle));
		assertEquals(View.GONE, page.rootView.findViewById(R.id.button_organizers).getVisibility());
		// The same id under the eventdetail host gets the unavailable dialog, while the lecture
		// host loaded it from the server, so the host decides which source is read.
		assertTrue(open("egcf://eventdetail?id=X9").unavailableDialog.isShowing());

		// A plain page is opened first so there is somewhere to return to; closing the dialog with
		// its negative button must bring that page back.
		main = launch(Uri.parse("egcf://page/index.html"));
		main.openExternal(Uri.parse("egcf://eventdetail?id=NONE"));
		page = page();
		assertEquals(main.getString(R.string.error_business_no_event), message(page.unavailableDialog));
		page.unavailableDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("/index.html", shownUri(main).getPath());
	}

	@Test
	public void buttonsMarkOpenAndShareTheEvent() throws Exception {
		EventDetailFragment page = open("egcf://eventdetail?id=T2");
		// The favourite state is 0 or 1, so 1 - state is the flipped value: 0 becomes 1 and 1
		// becomes 0.
		int state = page.event.getFavoriteState();
		click(page, R.id.button_favorite);
		assertEquals(1 - state, page.event.getFavoriteState());
		// The first toggle shows a reminder hint; dismissing it stores reminderHintShown, and the
		// second toggle must show no new dialog.
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		hint.dismiss();
		idle();
		assertTrue(EyeGuideCFApp.getInstance().getBoolean("reminderHintShown", false));
		click(page, R.id.button_favorite);
		assertEquals(state, page.event.getFavoriteState());
		// After toggling back, a state of 0 must show the add label again and a state of 1 the
		// remove label.
		assertEquals(main.getString(state == 0 ? R.string.label_favorite_add : R.string.label_favorite_remove), text(page, R.id.button_favorite));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// For T2 the calendar button only explains that it works for live events, while the
		// navigate and date buttons start calendar inserts.
		click(page, R.id.button_calendar);
		assertEquals(main.getString(R.string.date_can_only_watch_live_event), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The count is taken before the click, so the later check proves exactly one calendar_add
		// row was logged by navigate.
		int added = records("calendar_add");
		click(page, R.id.button_navigate);
		Intent insert = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Workshop", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(added + 1, records("calendar_add"));
		click(page, R.id.button_date);
		assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("https://robots.example/ws", text(page, R.id.button_website));
		click(page, R.id.button_website);
		assertEquals("https://robots.example/ws", shownUri(main).toString());

		page = open("egcf://eventdetail?id=T1");
		assertTrue(main.findMenuFor(page).findItem(R.id.action_share).isVisible());
		click(page, R.id.button_calendar);
		assertEquals("https://fair.example/live/T1", shadowOf(main).getNextStartedActivity().getDataString());
		// dragging the map opens nothing
		View map = page.rootView.findViewById(R.id.webView_map);
		// Down and up at the same point a second apart; the uri still showing T1 proves the map
		// touch opened no page.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertEquals("T1", shownUri(main).getQueryParameter("id"));
		click(page, R.id.button_sharelink);
		// The share link carries the title percent-encoded, with its space as %20.
		assertEquals("https://fair.example/e/keynote?title=Keynote%20talk", shownUri(main).toString());
	}

	@Test
	public void reservingAsksForANameOrSignsInAndTakesTheUrisRegistration() throws Exception {
		EventDetailFragment page = open("egcf://eventdetail?id=T2");
		// With no status document on the server, T2 first shows the failed-status text.
		waitFor(() -> text(page, R.id.reservation_text).equals(main.getString(R.string.label_reserve_failed)));
		click(page, R.id.button_reserve);
		// Without a sign-in, reserving opens the enter_name_dialog fragment; its two fields are
		// the first and last name that end up in the form body.
		androidx.appcompat.app.AlertDialog name = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
				main.getSupportFragmentManager().findFragmentByTag("enter_name_dialog")).getDialog();
		((EditText) name.findViewById(android.R.id.text1)).setText("Ann");
		((EditText) name.findViewById(android.R.id.text2)).setText("Lee");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(page, R.id.button_reserve).equals(main.getString(R.string.label_active_reservation)));
		assertEquals(main.getString(R.string.info_reserved), text(page, R.id.reservation_text));
		// Each getPosts entry is an array whose element 1 is the request body; element 0 is not
		// used here.
		assertTrue(backend.getPosts("/events/T2/reservation").get(0)[1].contains("first=Ann&last=Lee"));

		// An eventRegistration parameter with three semicolon-separated fields reserves at once,
		// without the name dialog; the @ of the address is sent as %40.
		EventDetailFragment auto = open("egcf://eventdetail?id=T5&eventRegistration=Bo;Li;bo@example.org");
		waitFor(() -> text(auto, R.id.button_reserve).equals(main.getString(R.string.label_active_reservation)));
		assertTrue(backend.getPosts("/events/T5/reservation").get(0)[1].contains("email=bo%40example.org"));
		// The parameter is dropped from the fragment's uri after use.
		assertEquals(null, auto.getUri().getQueryParameter("eventRegistration"));

		EventDetailFragment signedIn = open("egcf://eventdetail?id=T1");
		// The flag is set after the page loads and read when reserve is clicked, which then opens
		// the login page for the event.
		EyeGuideCFApp.getInstance().setFlag("loggedIn", true);
		click(signedIn, R.id.button_reserve);
		assertEquals("https://fair.example/reservations/login?event=T1", shownUri(main).toString());

		EventDetailFragment offline = open("egcf://eventdetail?id=T3");
		EyeGuideCFApp.getInstance().setFlag("loggedIn", false);
		// Removing the active network makes the reserve click end in the failure dialog.
		shadowOf((ConnectivityManager) EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(offline, R.id.button_reserve);
		assertEquals(main.getString(R.string.error_reservation_failed_subtitle), message(ShadowAlertDialog.getLatestAlertDialog()));
		// offline, an event with registrations shows its page without a status
		EventDetailFragment noStatus = open("egcf://eventdetail?id=T2");
		// Offline, the progress view must still go away even though no status arrives.
		waitFor(() -> noStatus.rootView.findViewById(R.id.progress_container).getVisibility() == View.GONE);
	}

	@Test
	public void theStatusSetsTheTextsAndARedOneStartsTheRating() throws Exception {
		put("/events/T2/status", "yellow");
		EventDetailFragment page = open("egcf://eventdetail?id=T2");
		// The yellow status shows the failed label, a blank line and the wait hint, while the
		// button still offers to reserve.
		String wait = main.getString(R.string.label_reserve_failed) + "\n\n" + main.getString(R.string.info_wait);
		waitFor(() -> text(page, R.id.reservation_text).equals(wait));
		assertEquals(main.getString(R.string.label_reserve), text(page, R.id.button_reserve));
		// Moving the clock six minutes and refreshing the text adds the waiting-for-status notice
		// at the end.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		page.updateReservationText();
		idle();
		assertTrue(text(page, R.id.reservation_text).endsWith(main.getString(R.string.label_waiting_for_reservation_status_notice)));

		// A red status turns the button into the rating action and posts a rating request to the
		// server by itself, with reserve=false at the end of its body.
		put("/events/T4/status", "red");
		EventDetailFragment red = open("egcf://eventdetail?id=T4");
		waitFor(() -> text(red, R.id.button_reserve).equals(main.getString(R.string.label_rate)));
		assertEquals(main.getString(R.string.info_ready_for_rating), text(red, R.id.reservation_text));
		waitFor(() -> !backend.getPosts("/events/T4/rating").isEmpty());
		assertTrue(backend.getPosts("/events/T4/rating").get(0)[1].endsWith("reserve=false"));

		// Only reservationUrl is changed here, to port 1 on the local host; the status request
		// fails there, so the page shows the wait-status text once loading ends.
		main = launch(Uri.parse("egcf://eventdetail?id=T6"), () -> EyeGuideCFApp.getInstance().getConfig().put("reservationUrl", "http://127.0.0.1:1/events"));
		EventDetailFragment unknown = page();
		String failed = main.getString(R.string.label_reserve_failed) + "\n\n" + main.getString(R.string.info_wait_status);
		waitFor(() -> unknown.rootView.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		assertEquals(failed, text(unknown, R.id.reservation_text));
	}

	@Test
	public void ratingsAreKeptPerItemAndSentOnceCompleteAndLateEnough() throws Exception {
		EventDetailFragment early = open("egcf://eventdetail?id=T2");
		// T2 is not yet open for ratings, so submit is disabled; performClick still runs the
		// listener and shows the too-soon message.
		assertFalse(early.rootView.findViewById(R.id.button_submit_reviews).isEnabled());
		click(early, R.id.button_submit_reviews);
		assertEquals(main.getString(R.string.label_save_review_too_soon_info), message(ShadowAlertDialog.getLatestAlertDialog()));

		EventDetailFragment page = open("egcf://eventdetail?id=T4");
		ViewGroup reviews = page.rootView.findViewById(R.id.reviewsContainer);
		View star3 = reviews.getChildAt(1).findViewById(R.id.rating_button_star3);
		int[] at = new int[2];
		star3.getLocationOnScreen(at);
		// A touch one pixel inside star 3 of the first rating item stores 3 under that item's key.
		star3.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		assertEquals(3, EyeGuideCFApp.getInstance().getLong("review_1_T4_R1", 0));
		ViewGroup checks = reviews.getChildAt(2).findViewById(R.id.rating_check_group);
		checks.getChildAt(0).performClick();
		checks.getChildAt(1).performClick();
		// The check group stores a bit mask: its first two boxes are options 0 and 12, so the
		// value is 1 + 4096 = 4097.
		assertEquals(1 + (1 << 12), EyeGuideCFApp.getInstance().getLong("review_1_T4_R2", 0));
		// the options 0 and 12 are checked again on the page opened anew
		reviews = open("egcf://eventdetail?id=T4").rootView.findViewById(R.id.reviewsContainer);
		checks = reviews.getChildAt(2).findViewById(R.id.rating_check_group);
		assertTrue(((CheckBox) checks.getChildAt(0)).isChecked() && ((CheckBox) checks.getChildAt(1)).isChecked());
		View submit = reviews.findViewById(R.id.button_submit_reviews);
		// Submit stays disabled until every item has an answer; choosing the second radio option
		// stores 2 and enables it.
		assertFalse(submit.isEnabled());
		((RadioGroup) reviews.getChildAt(3).findViewById(R.id.rating_radio_group)).getChildAt(1).performClick();
		assertEquals(2, EyeGuideCFApp.getInstance().getLong("review_1_T4_R3", 0));
		assertTrue(submit.isEnabled());

		((EditText) reviews.findViewById(R.id.review_comment)).setText("Great");
		submit.performClick();
		assertEquals(main.getString(R.string.info_review_saved), ((TextView) submit).getText().toString());
		assertFalse(submit.isEnabled());
		// Three answers give three rating rows and the comment one rating_comment row; after
		// saving, the button shows the saved text and is disabled.
		assertEquals(3, records("rating"));
		assertEquals(1, records("rating_comment"));
		waitFor(() -> !backend.getPosts("/events/T4/ratings").isEmpty());
		// The ratings go out in item order, comma-separated and encoded as %2C: 3, the mask 4097
		// and 2, then the comment.
		assertTrue(backend.getPosts("/events/T4/ratings").get(0)[1].endsWith("ratings=3%2C4097%2C2&comment=Great"));
	}
}
