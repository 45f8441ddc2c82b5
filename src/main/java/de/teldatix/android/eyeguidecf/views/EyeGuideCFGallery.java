package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A row of images that tells a listener when the images of its adapter change
 */
public class EyeGuideCFGallery extends Gallery {

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	public EyeGuideCFGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		if (getAdapter() != null) {
			getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					listener.onDataChanged();
				}
			});
		}
	}
}
