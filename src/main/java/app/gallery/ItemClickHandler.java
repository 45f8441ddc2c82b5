package app.gallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import app.core.Logger;

/**
 * Opens a gallery's image (an item given as a uri) in the app that views it
 */
public class ItemClickHandler implements AdapterView.OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Uri) {
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, (Uri) item).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			} catch (ActivityNotFoundException e) {
				Logger.w("no viewer for " + item, e);
			}
		}
	}
}
