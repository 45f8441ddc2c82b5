/*
 * Robolectric tests of the matchmaking person page. Before each test, a calendar provider with one
 * primary calendar is registered, the session is reset, and three person documents plus a default
 * profile are put on a local BackendStub. open launches the person uri with the matchmaking
 * address and sign-in flag in the app config, then waits until the page is visible, is being
 * removed or has shown a toast. The one-argument form also waits for the slot selection dialog
 * fragment that a signed-in page opens. Tests then check rendered sections, intents from contact
 * buttons, requests sent to the server, and how failures end the session.
 */
package app.matchmaking;

import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.idle;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.launch;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.putDocument;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.waitFor;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.shownUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import api.SessionManager;
import app.util.ErrorHandler;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import stubs.BackendStub;
import stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingPersonDetailTest {
	/**
	 * Person in the profile, with offers and interests in two categories and one pending and one
	 * declined meeting.
	 */
	private static final String ANN = "{\"id\":\"p1\",\"name\":\"Ann Berg\",\"position\":\"CTO\",\"company\":\"Acme\","
			+ "\"description\":\"Builds robots\",\"quote\":\"Ask me\",\"language\":\"de\",\"contactStatus\":4,"
			+ "\"interests\":{\"topics\":{\"offer\":[\"robotics\",\"ai\"],\"interests\":[\"iot\"]},"
			+ "\"industries\":{\"offer\":[\"auto\",\"health\"]}},"
			+ "\"meetings\":[{\"id\":\"m1\",\"title\":\"Coffee at booth 7\",\"status\":\"pending\"},"
			+ "{\"id\":\"m0\",\"title\":\"Lunch\",\"status\":\"declined\"}]}";
	/**
	 * Person missing from the profile's list, so the page must load this document on its own.
	 */
	private static final String BOB = "{\"id\":\"p2\",\"name\":\"Bob Stone\",\"company\":\"Globex\","
			+ "\"interests\":{\"topics\":{\"offer\":[\"ai\",\"robotics\"]}}}";
	/**
	 * Existing contact that allows sharing and fills every contact channel; its photo address
	 * points at port 9 on the local host.
	 */
	private static final String CARL = "{\"id\":\"p3\",\"name\":\"Carl Maier\",\"isContact\":true,"
			+ "\"contactSharingAllowed\":true,\"email\":\"carl@globex.example\",\"phone\":\"+49 30 1234\","
			+ "\"address\":\"Messedamm 22, Berlin\",\"chat\":\"https://chat.example/carl\",\"url\":\"https://globex.example\","
			+ "\"linkedin\":\"carlmaier\",\"twitter\":\"@carl\",\"instagram\":\"carl\",\"facebook\":\"carl.m\","
			+ "\"linkUri\":\"egcf://detail?id=C7\",\"photoUrl\":\"http://127.0.0.1:9/carl.jpg\"}";

	private final BackendStub backend;
	private EgcfFragmentActivity main;

	public MatchmakingPersonDetailTest() throws Exception {
		backend = new BackendStub(0);
	}

	/**
	 * Uri of the calendar inserted before each test; its last segment is the calendar id that the
	 * slot test attaches its event to.
	 */
	private Uri calendarUri;

	@Before
	public void signIn() throws Exception {
		// the device's calendar, which the free slots are found around
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
		calendar.put(CalendarContract.Calendars.IS_PRIMARY, 1);
		calendarUri = EyeGuideCFApp.getInstance().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		ErrorHandler.resetSession();
		for (String person : new String[]{ANN, BOB, CARL}) {
			// Each constant begins {"id":"pN", so characters 7 and 8 are its two-character id, for
			// example p1, giving /mm/persons/p1.
			put("/mm/persons/" + person.substring(7, 9), person);
		}
		// The default profile invites only p1, searches ai and health, and lists the first and
		// third persons but not the second.
		put("/mm/profiles/default", "{\"id\":\"default\",\"invitations\":[\"p1\"],"
				+ "\"interests\":{\"topics\":{\"search\":[\"ai\"],\"interests\":[\"iot\"]},\"industries\":{\"search\":[\"health\"]}},"
				+ "\"persons\":[" + ANN + "," + CARL + "]}");
	}

	@After
	public void stop() {
		backend.stop();
	}

	private void put(String path, String body) throws Exception {
		putDocument(backend, path, body);
	}

	/**
	 * Static and taking any server, so a test can switch the page to another backend midway
	 * through.
	 */
	private static void useServer(BackendStub server, boolean signedIn) {
		EyeGuideCFApp.getInstance().getConfig().put("matchmakingApiUrl", "http://127.0.0.1:" + server.getPort() + "/mm");
		EyeGuideCFApp.getInstance().getConfig().put("matchmakingLoggedIn", signedIn);
	}

	/**
	 * Opens the person's uri in the started app, the stand-in as the matchmaking server, and waits for the page
	 */
	private MatchmakingPersonDetailFragment open(String personId, boolean signedIn) throws Exception {
		main = launch(Uri.parse("egcf://matchmaking/person?id=" + personId), () -> useServer(backend, signedIn));
		MatchmakingPersonDetailFragment page = (MatchmakingPersonDetailFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_left);
		// The three ways a load ends are the page shown, the page removed, or an error toast, so
		// failing cases also return.
		waitFor(() -> page.getView() != null && page.getView().getVisibility() == View.VISIBLE || page.isRemoving()
				|| ShadowToast.getLatestToast() != null);
		return page;
	}

	private MatchmakingPersonDetailFragment open(String personId) throws Exception {
		MatchmakingPersonDetailFragment page = open(personId, true);
		// Only signed-in pages open the slot selection, so this wait is not in the two-argument
		// form that tests use with signed-out or unknown persons.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("slotSelection") != null);
		return page;
	}

	private static String text(MatchmakingPersonDetailFragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private static boolean shows(MatchmakingPersonDetailFragment page, int id) {
		return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String lines(MatchmakingPersonDetailFragment page, int id) {
		// Every child must be a TextView; each text is followed by |, so an empty group gives an
		// empty string.
		StringBuilder lines = new StringBuilder();
		ViewGroup group = page.getView().findViewById(id);
		for (int i = 0; i < group.getChildCount(); i++) {
			lines.append(((TextView) group.getChildAt(i)).getText()).append('|');
		}
		return lines.toString();
	}

	@Test
	public void showsAPersonOfTheSignedInProfileWithInterestsAndPendingMeetings() throws Exception {
		MatchmakingPersonDetailFragment page = open("p1");
		assertEquals("Ann Berg", text(page, R.id.nameText));
		assertEquals("CTO at Acme", text(page, R.id.positionText));
		assertEquals("Builds robots", text(page, R.id.descriptionText));
		assertEquals("\"Ask me\"", text(page, R.id.quoteText));
		assertEquals("Speaks German", text(page, R.id.languageText));
		// The photo view must hold a drawable after the load.
		assertNotNull(((android.widget.ImageView) page.getView().findViewById(R.id.photo)).getDrawable());
		// the offer the visitor searches comes first, in the categories that match only; the plain interests are a
		// section of their own
		assertEquals("Offers|Topics|• Artificial intelligence|• Robotics|Industries|• Automotive|• Health care|",
				lines(page, R.id.offerSection));
		assertEquals("Topics|• Internet of things|", lines(page, R.id.interestSection));
		assertFalse(shows(page, R.id.searchSection));
		// Only the pending meeting is listed; the declined one is left out.
		assertEquals("Pending meetings|These meetings wait for an answer.|Coffee at booth 7|", lines(page, R.id.uriContainer));
		assertEquals("Wave back", text(page, R.id.visibilityButton));
		// Clicking the wave button selects it and stores a per-person wave flag keyed by the
		// person id.
		page.getView().findViewById(R.id.visibilityButton).performClick();
		assertTrue(page.getView().findViewById(R.id.visibilityButton).isSelected());
		assertTrue(EyeGuideCFApp.getInstance().getFlagValue("wave_p1", false));
		// the page has nothing to share
		assertNull(main.findMenuFor(page).findItem(R.id.action_share));
	}

	@Test
	public void loadsAPersonNotInTheProfileAndShipsTheInterestPage() throws Exception {
		// A minimal template with the three placeholders is written where downloaded assets live,
		// so the page renders the interests as html instead of native sections.
		Files.write(new File(AssetLoader.INSTANCE.getDirectory(true), "mm_template.html").toPath(),
				"<html><h1>${TITLE}</h1>${EXTRA_CSS}${CONTENT}</html>".getBytes(StandardCharsets.UTF_8));
		try {
			MatchmakingPersonDetailFragment page = open("p2");
			assertEquals("Globex", text(page, R.id.positionText));
			String html = shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webView))
					.getLastLoadDataWithBaseURL().data;
			// Artificial intelligence is marked as a common interest because the profile searches
			// ai; Robotics gets an empty class.
			assertTrue(html, html.startsWith("<html><h1>Bob Stone</h1><h3 class='egcfMMHeaderText'><span>Offers</span></h3>"
					+ "<h3 class='egcfMMTitleText'>Topics:</h3><ul><li class='egcfMMCommonInterest'><a>Artificial intelligence"
					+ "</a></li><li class=''><a>Robotics</a></li></ul>"));
			assertTrue(shows(page, R.id.contentHeader));
			assertFalse(shows(page, R.id.offerSection));
		} finally {
			// The finally block removes the template so it is not left in the asset directory if
			// an assertion fails.
			new File(AssetLoader.INSTANCE.getDirectory(false), "mm_template.html").delete();
		}
	}

	@Test
	public void anUnknownPersonOrNoProfileShowsItsMessage() throws Exception {
		// An id with no document, and a known person while signed out, both end in the same
		// not-found toast.
		open("nobody", true);
		waitFor(() -> ShadowToast.showedToast("This person could not be found."));
		ShadowToast.reset();
		open("p1", false);
		waitFor(() -> ShadowToast.showedToast("This person could not be found."));
	}

	@Test
	public void aForbiddenAnswerEndsTheSession() throws Exception {
		// The first open establishes the profile; a launch against a server with no documents must
		// then clear it.
		open("p1");
		BackendStub empty = new BackendStub(0);
		try {
			main = launch(Uri.parse("egcf://matchmaking/person?id=p2"), () -> useServer(empty, true));
			waitFor(() -> SessionManager.getProfile(main) == null);
		} finally {
			empty.stop();
		}
	}

	@Test
	public void contactButtonsOpenWhatTheyName() throws Exception {
		MatchmakingPersonDetailFragment page = open("p3");
		// For a sharing contact, each contact, social, card, share, export and profile button is
		// shown, while connect, the contact request area and the wave button are hidden.
		for (int id : new int[]{R.id.emailButton, R.id.phoneButton, R.id.addressButton, R.id.urlButton, R.id.linkedinButton,
				R.id.twitterButton, R.id.instagramButton, R.id.facebookButton, R.id.chatButton, R.id.vcardButton,
				R.id.websiteButton, R.id.shareButton, R.id.exportButton, R.id.profileButton}) {
			assertTrue(page.getResources().getResourceEntryName(id), shows(page, id));
		}
		assertFalse(shows(page, R.id.connectButton));
		assertFalse(shows(page, R.id.contactLayout));
		assertFalse(shows(page, R.id.visibilityButton));
		assertEquals("carl@globex.example", text(page, R.id.emailButton));
		assertEquals("Add to contacts", text(page, R.id.vcardButton));

		page.getView().findViewById(R.id.emailButton).performClick();
		assertEquals("mailto:carl@globex.example", shadowOf(main).getNextStartedActivity().getDataString());
		page.getView().findViewById(R.id.phoneButton).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// Action and data are joined into one string so a single assertion checks both parts of
		// the dial intent.
		assertEquals(Intent.ACTION_DIAL + " tel:+49 30 1234", dial.getAction() + " " + dial.getDataString());
		page.getView().findViewById(R.id.addressButton).performClick();
		// The address goes into a geo query with its spaces and comma percent-encoded.
		assertEquals("geo:0,0?q=Messedamm%2022%2C%20Berlin", shadowOf(main).getNextStartedActivity().getDataString());
		page.getView().findViewById(R.id.chatButton).performClick();
		assertEquals("https://chat.example/carl", shadowOf(main).getNextStartedActivity().getDataString());
		page.getView().findViewById(R.id.vcardButton).performClick();
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals("Carl Maier", card.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+49 30 1234", card.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		page.getView().findViewById(R.id.exportButton).performClick();
		idle();
		// The export link carries profile id, peer id, encoded name, the initials of the two name
		// parts and the photo address, encoded.
		assertEquals("https://fair.example/matchmaking/export?profile=default&peer=p3&name=Carl%20Maier&initials=CM"
				+ "&photo=http%3A%2F%2F127.0.0.1%3A9%2Fcarl.jpg", shownUri(main).toString());
	}

	@Test
	public void socialAccountsBecomeTheirNetworksPages() {
		// buildSocialUrl needs no attached view, so a fresh fragment is enough; bare handles and @
		// handles get the network's profile address, full urls stay as they are, and host-only
		// urls get https.
		MatchmakingPersonDetailFragment page = new MatchmakingPersonDetailFragment();
		assertEquals("https://www.linkedin.com/in/carlmaier", page.buildSocialUrl("linkedin", "carlmaier"));
		assertEquals("https://www.linkedin.com/in/carlmaier", page.buildSocialUrl("linkedin", "@in/carlmaier"));
		assertEquals("https://www.twitter.com/carl", page.buildSocialUrl("twitter", "@carl"));
		assertEquals("https://fb.example/carl", page.buildSocialUrl("facebook", "https://fb.example/carl"));
		assertEquals("https://instagram.com/carl", page.buildSocialUrl("instagram", "instagram.com/carl"));
	}

	@Test
	public void contactRequestHideAndUnhideGoThroughTheServer() throws Exception {
		MatchmakingPersonDetailFragment page = open("p1");
		((EditText) page.getView().findViewById(R.id.requestMessage)).setText("Meet at booth 7?");
		// The request button asks for confirmation first; only its positive button sends the typed
		// message.
		page.getView().findViewById(R.id.requestButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> "Request sent".equals(text(page, R.id.requestButton)));
		// After sending, the button shows Request sent and the message field is disabled.
		assertFalse(page.getView().findViewById(R.id.requestMessage).isEnabled());
		assertTrue(backend.getPosts("/mm/profiles/default/persons/p1/requests").get(0)[1].contains("Meet at booth 7?"));

		assertTrue(shows(page, R.id.extraSection));
		page.getView().findViewById(R.id.hideButton).performClick();
		waitFor(() -> shows(page, R.id.unhideButton));
		assertFalse(shows(page, R.id.hideButton));
		page.getView().findViewById(R.id.unhideButton).performClick();
		waitFor(() -> shows(page, R.id.hideButton));
		// One hide and one unhide click send exactly one unhide post, and the hide button comes
		// back.
		assertEquals(1, backend.getPosts("/mm/profiles/default/persons/p1/unhide").size());

		// the server no longer knows the person: the request is gone
		BackendStub other = new BackendStub(0);
		try {
			// The new server's profile lists no persons, so a later action on this person gets the
			// no-longer-valid toast.
			putDocument(other, "/mm/profiles/default", "{\"id\":\"default\",\"persons\":[]}");
			useServer(other, true);
			page.getView().findViewById(R.id.hideButton).performClick();
			waitFor(() -> ShadowToast.showedToast("This request is no longer valid."));
		} finally {
			other.stop();
		}
	}

	@Test
	public void connectingAcceptsTheInvitationOnce() throws Exception {
		MatchmakingPersonDetailFragment page = open("p1");
		// The connect button shows because the profile invites p1; accepting hides it, and a
		// second accept is rejected by the server.
		assertTrue(shows(page, R.id.connectButton));
		page.getView().findViewById(R.id.connectButton).performClick();
		waitFor(() -> !shows(page, R.id.connectButton));
		assertTrue(ShadowToast.showedToast("You are connected now."));
		page.getView().findViewById(R.id.connectButton).performClick();
		waitFor(() -> ShadowToast.showedToast("This request is no longer valid."));

		BackendStub empty = new BackendStub(0);
		try {
			// Against a server with no documents, the connect click ends the session.
			useServer(empty, true);
			page.getView().findViewById(R.id.connectButton).performClick();
			waitFor(() -> SessionManager.getProfile(main) == null);
		} finally {
			empty.stop();
		}
	}

	@Test
	public void freeSlotsAroundTheCalendarsEventsOpenTheSlotSelection() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, calendarUri.getLastPathSegment());
		event.put(CalendarContract.Events.DTSTART, tomorrow.getTimeInMillis());
		// One hour-long event tomorrow from 10:00 in the registered calendar; the free slots are
		// computed around it.
		event.put(CalendarContract.Events.DTEND, tomorrow.getTimeInMillis() + 3600_000L);
		EyeGuideCFApp.getInstance().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

		open("p1");
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(16, first.getListView().getAdapter().getCount());
		// the page's refresh asks again around the same events
		first.dismiss();
		// Idling the main looper for a minute lets the page refresh, which opens a new slot dialog
		// built around the same event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> ShadowDialog.getLatestDialog() != first);
		AlertDialog slots = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(16, slots.getListView().getAdapter().getCount());
		// Position 1 of the list is the slot that starts half an hour before the event.
		slots.getListView().performItemClick(null, 1, 1);
		waitFor(() -> ShadowToast.showedToast("Meeting requested"));
		String meeting = backend.getPosts("/mm/profiles/default/persons/p1/meetings").get(0)[1];
		// The posted meeting is titled with the person's name and starts at 10:00 − 1 800 000 ms,
		// which is 9:30.
		assertTrue(meeting, meeting.contains("\"title\":\"Meeting with Ann Berg\",\"start\":" + (tomorrow.getTimeInMillis() - 1800_000L)));
	}

	@Test
	public void theConfirmBroadcastMakesThePersonAContact() throws Exception {
		MatchmakingPersonDetailFragment page = open("p1");
		// Before confirmation, p1 shows the contact request area and no share button.
		assertTrue(shows(page, R.id.contactLayout));
		assertFalse(shows(page, R.id.shareButton));
		// The broadcast's peer_id matches this page's person, so the page turns into a contact
		// view: the request area hides and share appears.
		main.sendBroadcast(new Intent("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM").putExtra("peer_id", "p1"));
		idle();
		assertFalse(shows(page, R.id.contactLayout));
		assertTrue(shows(page, R.id.shareButton));
	}
}
