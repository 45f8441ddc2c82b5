package app.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

/**
 * Builds a row of a detail page's list: an image (a small icon or a larger preview), a title and a subtitle
 */
public class ItemViewBuilder {
	private static final int ICON_DP = 40;
	private static final int PREVIEW_DP = 96;

	private final View view;
	private final Resources resources;

	public ItemViewBuilder(LayoutInflater inflater, ViewGroup parent, Resources resources) {
		this(R.layout.listitem_galleryteaser, inflater, parent, resources, true);
	}

	/**
	 * A row of the layout, with a divider below it when divider is set
	 */
	public ItemViewBuilder(int layoutId, LayoutInflater inflater, ViewGroup parent, Resources resources, boolean divider) {
		this.view = inflater.inflate(layoutId, parent, false);
		this.resources = resources;
		view.findViewById(R.id.item_divider).setVisibility(divider ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String title) {
		((TextView) view.findViewById(R.id.item_title)).setText(title);
	}

	public void setSubtitle(String subtitle) {
		TextView text = view.findViewById(R.id.item_subtitle);
		text.setText(subtitle);
		text.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * The icon; none hides the image
	 */
	public void setIcon(Drawable icon) {
		setImage(icon, ICON_DP);
	}

	public void setPreview(Drawable preview) {
		setImage(preview, PREVIEW_DP);
	}

	private void setImage(Drawable drawable, int sizeDp) {
		ImageView image = view.findViewById(R.id.item_icon);
		image.setImageDrawable(drawable);
		image.getLayoutParams().width = Math.round(sizeDp * resources.getDisplayMetrics().density);
		image.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
	}

	public View build() {
		return view;
	}
}
