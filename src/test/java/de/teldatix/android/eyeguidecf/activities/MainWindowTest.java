package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.web.WebFragment;
import de.teldatix.android.eyeguidecf.R;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	/**
	 * Opens the app as the launcher does, through StartActivity into the main window
	 */
	static EgcfFragmentActivity launch(Uri data) {
		Intent launcher = data != null ? new Intent(Intent.ACTION_VIEW, data)
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static Uri shownUri(EgcfFragmentActivity main) {
		Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.content_left);
		return Uri.parse(left.getArguments().getString("uri"));
	}

	@Test
	public void startShowsOneTabPerControllerAndTheStartPage() {
		EgcfFragmentActivity main = launch(null);
		assertEquals(5, ((TabWidget) main.findViewById(android.R.id.tabs)).getTabCount());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_left) instanceof WebFragment);
		assertEquals("/ihome.html", shownUri(main).getPath());
	}
}
