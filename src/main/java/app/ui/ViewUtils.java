/*
 * Finds a view under a root by its id and returns it as a LinearLayout.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Finding views
 */
public final class ViewUtils {

	private ViewUtils() {
	}

	public static LinearLayout findLinearLayout(View root, int id) {
		return root.findViewById(id);
	}
}
