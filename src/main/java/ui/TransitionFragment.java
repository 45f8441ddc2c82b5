package ui;

import shared.SharedElementInfo;

/**
 * A page that takes part in an animated change of pages: the page left tells which view (or custom animations, or
 * transitions) to animate from, the page shown is told the shared element's name
 */
public interface TransitionFragment {

	/**
	 * Whether leaving this page is animated
	 */
	boolean isTransitionEnabled();

	/**
	 * What to animate from when leaving this page, or null
	 */
	SharedElementInfo getSharedElementInfo();

	/**
	 * The transition name of the view the page is animated from
	 */
	void setSharedElementName(String name);

	/**
	 * Set while the page comes in animated
	 */
	void setTransitioning(boolean transitioning);
}
