package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text (an event's badge) whose background can be a gradient
 */
public class GradientTextView extends TextView {

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A left-to-right gradient of the colours as the background
	 */
	public void setBackgroundGradient(int[] colors) {
		setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
	}
}
