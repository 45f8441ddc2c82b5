package shared;

import android.view.View;

/**
 * What a page change animates from: a shared view, the custom animations (enter and exit, or enter, exit, pop
 * enter and pop exit), or the transitions to set (enter, exit and, where four are given, return and reenter)
 */
public class SharedElementInfo {
	private final View view;
	private final int[] animations;
	private final Object[] transitions;

	public SharedElementInfo(View view, int[] animations, Object[] transitions) {
		this.view = view;
		this.animations = animations;
		this.transitions = transitions;
	}

	public View getView() {
		return view;
	}

	public int[] getAnimations() {
		return animations;
	}

	public Object[] getTransitions() {
		return transitions;
	}
}
