package app.util;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppSettings;

/**
 * Shared fixes and styling of the app's views
 */
public final class ViewHelper {

	private static final int DAY_BACKGROUND = Color.WHITE;
	private static final int NIGHT_BACKGROUND = 0xFF121212;

	private ViewHelper() {
	}

	/**
	 * Lets the title start right after the navigation icon; a missing toolbar is ignored
	 */
	public static void fixToolbar(Toolbar toolbar) {
		if (toolbar != null) {
			toolbar.setContentInsetStartWithNavigation(0);
		}
	}

	/**
	 * Gives a page the look of the current day or night mode: a background where it has none of its own, and
	 * dark rendering of its web views at night
	 */
	public static void styleView(View view) {
		if (view == null) {
			return;
		}
		boolean night = AppSettings.getNightMode() != 0;
		if (view.getBackground() == null) {
			view.setBackgroundColor(night ? NIGHT_BACKGROUND : DAY_BACKGROUND);
		}
		styleWebViews(view, night);
	}

	/**
	 * Readies a settings page that a pager has just added: it gets the page styling
	 */
	public static void prepare(View view) {
		styleView(view);
	}

	@SuppressWarnings("deprecation")
	private static void styleWebViews(View view, boolean night) {
		if (view instanceof WebView) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				((WebView) view).getSettings().setForceDark(night ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				styleWebViews(group.getChildAt(i), night);
			}
		}
	}
}
