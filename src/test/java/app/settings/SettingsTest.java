/*
 * Robolectric tests of the settings screen, opened through app links on the main window. Each test
 * launches on a settings URI and works the switches, the spinner, the radio buttons and the
 * dialogs directly. It then checks what was written to AppSettings, UserPreferences and the app's
 * string preferences. openSettings can append a favourites controller to the loaded configuration
 * before the main window is built, and that extra tab is what adds the second, Preferences page to
 * the pager.
 */
package app.settings;

import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.idle;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.launch;
import static de.teldatix.android.eyeguidecf.activities.MainWindowTest.shownUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.alerts.AlertMode;
import app.core.AppSettings;
import app.event.model.Event;
import app.map.MapPage;
import app.positioning.PositioningMode;
import app.preferences.UserPreferences;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import util.ConfigMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Launches on the given URI. When favoritesTab is set, it adds one HTML_FAVORITES controller
	 * entry at the end of controllerInfos inside the launch hook. The hook runs after
	 * StartActivity has loaded the configuration and before the main window reads it. For example,
	 * with five configured entries the array is copied to length six and the new tab fills index
	 * five.
	 */
	private static EgcfFragmentActivity openSettings(String uri, boolean favoritesTab) {
		EgcfFragmentActivity main = launch(Uri.parse(uri), () -> {
			if (favoritesTab) {
				ConfigMap tab = new ConfigMap();
				tab.put("controllerType", "HTML_FAVORITES");
				tab.put("tabBarTitle", "Favorites");
				tab.put("url", "egcf://page/favorites.html");
				ConfigMap config = EyeGuideCFApp.getInstance().getConfig();
				Object[] tabs = config.getArray("controllerInfos");
				// Arrays.copyOf pads the extra slot with null, so the next line must fill it. The
				// array is put back into the config as a new object because its length has grown.
				Object[] more = Arrays.copyOf(tabs, tabs.length + 1);
				more[tabs.length] = tab;
				config.put("controllerInfos", more);
			}
		});
		// Drains the main looper so that fragment transactions posted during setup have run before
		// any view is looked up.
		idle();
		return main;
	}

	private static ViewPager pager(EgcfFragmentActivity main) {
		return main.findViewById(R.id.pager);
	}

	@Test
	public void pagerShowsBothPagesWithTheFavoritesTabAndOpensPreferencesForFav() {
		EgcfFragmentActivity main = openSettings("egcf://settings?settingsPage=fav", true);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_left) instanceof SettingsFragment);
		assertEquals(2, pager(main).getAdapter().getCount());
		assertEquals("Preferences", pager(main).getAdapter().getPageTitle(1));
		assertEquals(1, pager(main).getCurrentItem());

		EgcfFragmentActivity plain = openSettings("egcf://settings", false);
		assertEquals(1, pager(plain).getAdapter().getCount());
		assertEquals("General", pager(plain).getAdapter().getPageTitle(0));
	}

	@Test
	public void pushNeedsTheNotificationPermissionAndARefusalOffersTheSettings() {
		EgcfFragmentActivity main = openSettings("egcf://settings", false);
		CompoundButton push = main.findViewById(R.id.notificationsSwitch);
		// The switch sits inside a row, and the row's visibility decides whether the option is
		// offered at all.
		assertEquals(View.VISIBLE, ((View) push.getParent()).getVisibility());
		push.setChecked(true);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		assertFalse(AppSettings.isPushEnabled());
		assertFalse(push.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clears the intents started so far, so the next one read is the one fired by the dialog
		// button.
		shadowOf(main).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void generalSwitchesAndTheIntervalAreStored() {
		EgcfFragmentActivity main = openSettings("egcf://settings", false);
		((CompoundButton) main.findViewById(R.id.googleAnalyticsSwitch)).setChecked(true);
		assertTrue(AppSettings.isTrackingEnabled());
		((CompoundButton) main.findViewById(R.id.shorterOutsourcingOptionSwitch)).setChecked(true);
		assertTrue(AppSettings.isShorterOutsourcingOption());

		Spinner interval = main.findViewById(R.id.updateInterval);
		assertEquals("At every start", interval.getSelectedItem());
		// Position 0 is the default, At every start, and position 2 is expected to be stored as
		// DAILY.
		interval.setSelection(2);
		// Spinner selection callbacks are delivered through the looper, so the preference is only
		// written after idling.
		idle();
		assertEquals("DAILY", EyeGuideCFApp.getInstance().getStringPreference("listUpdateInterval", null));

		((CompoundButton) main.findViewById(R.id.clientContextSwitch)).setChecked(true);
		idle();
		assertTrue(AppSettings.isClientContextEnabled());
		assertEquals("Your company", shownUri(main).getQueryParameter("title"));
	}

	@Test
	public void preferencesStorePositioningCompletedEventsAndAlerts() {
		EgcfFragmentActivity main = openSettings("egcf://settings?settingsPage=fav", true);
		assertEquals(View.GONE, main.findViewById(R.id.prefAddressbookRow).getVisibility());
		// The event row's second child is the radio group of positioning choices, and its first
		// choice is checked by default.
		RadioGroup events = (RadioGroup) ((android.view.ViewGroup) main.findViewById(R.id.prefEventRow)).getChildAt(1);
		assertTrue(((RadioButton) events.getChildAt(0)).isChecked());
		// the four choices stack, so that the last one has room on a phone too
		assertTrue(events.getChildAt(3).getTop() >= events.getChildAt(2).getBottom());
		assertTrue(events.getChildAt(3).getWidth() > 0);
		((RadioButton) events.getChildAt(2)).setChecked(true);
		assertEquals(PositioningMode.HALL_AND_BOOTH, UserPreferences.getInstance().getPositioningMode(Event.class));
		assertEquals(PositioningMode.AUTOMATIC, UserPreferences.getInstance().getPositioningMode(MapPage.class));

		CompoundButton completed = main.findViewById(R.id.prefEventHistoryOnOffSwitch);
		// The sort panel for completed events stays hidden until the completed-events switch is
		// turned on.
		assertEquals(View.GONE, main.findViewById(R.id.prefEventHistorySortPanel).getVisibility());
		completed.setChecked(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.prefEventHistorySortPanel).getVisibility());
		assertTrue(UserPreferences.getInstance().isShowingCompletedEvents());

		Button alert = main.findViewById(R.id.prefEventResetListButton);
		assertEquals("Alert at the start", alert.getText().toString());
		alert.performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		android.view.ViewGroup custom = dialog.findViewById(android.R.id.custom);
		((RadioGroup) ((android.view.ViewGroup) custom.getChildAt(0)).getChildAt(1)).check(AlertMode.HOURS_BEFORE.ordinal() + 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AlertMode.HOURS_BEFORE, UserPreferences.getInstance().getAlertMode());
		assertEquals("1 hour before", alert.getText().toString());
	}
}
