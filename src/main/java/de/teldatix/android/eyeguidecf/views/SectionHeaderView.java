package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The bold heading of a section of a detail page
 */
public class SectionHeaderView extends TextView {

	public SectionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.DEFAULT_BOLD);
		setAllCaps(true);
	}
}
