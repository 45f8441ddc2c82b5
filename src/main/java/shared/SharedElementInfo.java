package shared;

import android.view.View;

/**
 * What a page change animates from: a shared view, clipping bounds (x, y or left, top, right, bottom), or the
 * transitions to set (enter, exit and, where four are given, return and reenter)
 */
public class SharedElementInfo {
	private final View view;
	private final int[] bounds;
	private final Object[] transitionNames;

	public SharedElementInfo(View view, int[] bounds, Object[] transitionNames) {
		this.view = view;
		this.bounds = bounds;
		this.transitionNames = transitionNames;
	}

	public View getView() {
		return view;
	}

	public int[] getBounds() {
		return bounds;
	}

	public Object[] getTransitionNames() {
		return transitionNames;
	}
}
