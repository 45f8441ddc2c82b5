package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import de.teldatix.android.eyeguidecf.AssetLoader;

/**
 * An overlay that introduces the tabs: it shows the asset page of one target after another and rings the target's
 * tab. Tapping the ring selects the target; each tap goes on to the next page, and after the last the overlay closes.
 */
public class TabHighlightView extends FrameLayout {

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnTargetSelectedListener {
		void onTargetSelected(Object selection);
	}

	/**
	 * A tab the overlay points at, with the page that describes it
	 */
	public static class Target {
		private final Object tag;
		private final String page;
		private Point point;

		Target(Object tag, String page) {
			this.tag = tag;
			this.page = page;
		}

		public Object getTag() {
			return tag;
		}

		/**
		 * The centre of the target in window coordinates
		 */
		public void setPoint(Point point) {
			this.point = point;
		}
	}

	private final List<Target> targets = new ArrayList<>();
	private final WebView pageView;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float ringRadius;
	private final int[] location = new int[2];
	private int current;
	private boolean showing;
	private OnCloseListener closeListener;
	private OnTargetSelectedListener targetListener;

	public TabHighlightView(Context context) {
		super(context);
		setBackgroundColor(0xB0000000);
		setWillNotDraw(false);
		ringRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
		pageView = new WebView(context);
		pageView.setBackgroundColor(Color.TRANSPARENT);
		pageView.getSettings().setAllowFileAccess(true);
		addView(pageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds a target (or gives it a new page) whose page is the asset at path; the first target's page is shown
	 */
	public void show(String path, Object tag) {
		for (int i = 0; i < targets.size(); i++) {
			if (targets.get(i).tag.equals(tag)) {
				targets.set(i, new Target(tag, path));
				if (i == current) {
					loadPage();
				}
				return;
			}
		}
		targets.add(new Target(tag, path));
		if (targets.size() == 1) {
			current = 0;
			loadPage();
		}
	}

	/**
	 * Whether the overlay is on screen with its targets
	 */
	public boolean isShowing() {
		return showing;
	}

	public List<Target> getTargetList() {
		return targets;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	/**
	 * Sets the listener told when the user taps a target
	 */
	public void setOnTargetSelectedListener(OnTargetSelectedListener listener) {
		this.targetListener = listener;
	}

	/**
	 * Forgets the targets (the tabs are made anew) and starts again from the first page
	 */
	public void reset() {
		targets.clear();
		current = 0;
		showing = false;
		pageView.loadUrl("about:blank");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		showing = !targets.isEmpty();
	}

	@Override
	protected void onDetachedFromWindow() {
		showing = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Target target = currentTarget();
		if (target != null && target.point != null) {
			getLocationInWindow(location);
			canvas.drawCircle(target.point.x - location[0], target.point.y - location[1], ringRadius, ringPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			Target target = currentTarget();
			if (target != null && target.point != null && targetListener != null) {
				getLocationInWindow(location);
				float dx = event.getX() - (target.point.x - location[0]);
				float dy = event.getY() - (target.point.y - location[1]);
				if (dx * dx + dy * dy <= ringRadius * ringRadius) {
					targetListener.onTargetSelected(target.tag);
				}
			}
			next();
		}
		return true;
	}

	private Target currentTarget() {
		return current < targets.size() ? targets.get(current) : null;
	}

	private void next() {
		current++;
		if (current < targets.size()) {
			loadPage();
			invalidate();
		} else if (closeListener != null) {
			closeListener.onClose();
		}
	}

	private void loadPage() {
		Target target = currentTarget();
		if (target != null) {
			pageView.loadUrl("file://" + AssetLoader.INSTANCE.resolveAssetPath(target.page));
		}
	}
}
