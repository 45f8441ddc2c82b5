package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.core.Logger;
import app.util.AppUtils;

/**
 * Shows a downloaded image behind a page: scaled to cover the view and placed vertically by its alignment.
 * The image is read off the main thread ("backloader") while the page is started.
 */
public class BackgroundImageView extends ImageView {

	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

	private final String imageName;
	private float alignmentY = 0.5f;
	private Future<?> pendingLoad;

	/**
	 * @param imageName the name of the image among the downloaded files
	 */
	public BackgroundImageView(Context context, String imageName) {
		super(context);
		this.imageName = imageName;
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * The vertical placement of the image where it is taller than the view: 0 shows its top, 1 its bottom
	 */
	public void setAlignmentY(float alignmentY) {
		this.alignmentY = Math.max(0f, Math.min(1f, alignmentY));
		updateMatrix();
	}

	/**
	 * Reads the image in the background and shows it, unless it is shown already or being read
	 */
	public synchronized void startBackloader() {
		if (getDrawable() != null || (pendingLoad != null && !pendingLoad.isDone())) {
			return;
		}
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		pendingLoad = LOADER.submit(() -> {
			File file = imageName.contains(".") ? AppUtils.getScaledImageFile(imageName, screenWidth) : null;
			if (file == null) {
				file = AppUtils.getCachedFile(imageName);
			}
			if (file == null) {
				Logger.v("background image missing: " + imageName);
				return;
			}
			final Bitmap bitmap = AppUtils.loadBitmapCached(file, null);
			if (bitmap != null && !Thread.currentThread().isInterrupted()) {
				post(() -> showBitmap(bitmap));
			}
		});
	}

	/**
	 * Stops a reading that has not finished
	 */
	public synchronized void stopBackloader() {
		if (pendingLoad != null) {
			pendingLoad.cancel(true);
			pendingLoad = null;
		}
	}

	private synchronized void showBitmap(Bitmap bitmap) {
		if (pendingLoad != null) {
			pendingLoad = null;
			setImageBitmap(bitmap);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (drawable == null || viewWidth == 0 || viewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.max(viewWidth / (float) drawable.getIntrinsicWidth(),
				viewHeight / (float) drawable.getIntrinsicHeight());
		float dx = (viewWidth - drawable.getIntrinsicWidth() * scale) / 2f;
		float dy = (viewHeight - drawable.getIntrinsicHeight() * scale) * alignmentY;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
