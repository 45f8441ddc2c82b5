package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * Shows a banner's images one after another, each for a few seconds
 */
public class BannerView extends ImageView {
	/**
	 * How long each image stays
	 */
	static final long ROTATION_MILLIS = 5000;

	/**
	 * The images by the position of their file; null where a file could not be read
	 */
	private Bitmap[] images;
	private int currentIndex;
	private final Runnable rotation = new Runnable() {
		@Override
		public void run() {
			showImage(nextIndex(currentIndex + 1));
			scheduleRotation();
		}
	};

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads the images and shows the one at start (or the next readable one). Returns whether any could be read.
	 */
	public boolean loadImages(File[] files, int start) {
		removeCallbacks(rotation);
		images = null;
		currentIndex = 0;
		setImageDrawable(null);
		if (files == null || files.length == 0) {
			return false;
		}
		Bitmap[] loaded = new Bitmap[files.length];
		boolean any = false;
		for (int i = 0; i < files.length; i++) {
			loaded[i] = decode(files[i]);
			any |= loaded[i] != null;
		}
		if (!any) {
			return false;
		}
		images = loaded;
		showImage(nextIndex(Math.max(0, Math.min(start, files.length - 1))));
		scheduleRotation();
		return true;
	}

	/**
	 * Whether images are loaded
	 */
	public boolean isLoaded() {
		return images != null;
	}

	/**
	 * The position of the shown image among the files given to loadImages
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Starts again from the first image
	 */
	public void restart() {
		if (images != null) {
			removeCallbacks(rotation);
			showImage(nextIndex(0));
			scheduleRotation();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleRotation();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(rotation);
		super.onDetachedFromWindow();
	}

	private static Bitmap decode(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		String key = file.getAbsolutePath() + "@" + file.lastModified();
		Bitmap bitmap = EyeGuideCFApp.getInstance().getCachedBitmap(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			EyeGuideCFApp.getInstance().cacheBitmap(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * The first readable image at or after index, going round
	 */
	private int nextIndex(int index) {
		for (int i = 0; i < images.length; i++) {
			int candidate = (index + i) % images.length;
			if (images[candidate] != null) {
				return candidate;
			}
		}
		return 0;
	}

	private void showImage(int index) {
		currentIndex = index;
		setImageBitmap(images[index]);
	}

	private void scheduleRotation() {
		removeCallbacks(rotation);
		if (images != null && readableCount() > 1) {
			postDelayed(rotation, ROTATION_MILLIS);
		}
	}

	private int readableCount() {
		int count = 0;
		for (Bitmap image : images) {
			if (image != null) {
				count++;
			}
		}
		return count;
	}
}
