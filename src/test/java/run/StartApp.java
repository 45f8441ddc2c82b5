package run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;

/**
 * Starts the app in Robolectric as a user opens it (the launcher intent, StartActivity, then the main window),
 * prints the page shown and saves a screenshot to target/screenshot.png. Not part of the test suite; run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		EgcfFragmentActivity main = Robolectric.buildActivity(EgcfFragmentActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_left);
		CharSequence title = ((Toolbar) main.findViewById(R.id.action_toolbar)).getTitle();
		System.out.println("page shown: " + page.getArguments().getString("uri") + " (" + page.getClass().getSimpleName()
				+ "), title: " + title);

		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
