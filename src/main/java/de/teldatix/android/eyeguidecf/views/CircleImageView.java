package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture cut to a circle (a person's photo), or shown whole where the circle is turned off (a default picture)
 */
public class CircleImageView extends ImageView {
	private final Path circle = new Path();
	private boolean circleDisabled;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisableCircularTransformation(boolean disabled) {
		circleDisabled = disabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!circleDisabled) {
			circle.reset();
			circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
			canvas.clipPath(circle);
		}
		super.onDraw(canvas);
	}
}
