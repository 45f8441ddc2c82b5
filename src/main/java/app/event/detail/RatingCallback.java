package app.event.detail;

import android.view.View;
import android.widget.ScrollView;

import de.teldatix.android.eyeguidecf.R;

/**
 * The server took note that the visitor rates the event: the page scrolls to its rating
 */
public class RatingCallback extends StartReservationCallback {
	private final String eventId;

	public RatingCallback(EventDetailFragment fragment, String eventId) {
		super(fragment);
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	@Override
	public void onSuccess(String response) {
		if (fragment.isAdded()) {
			View ratings = fragment.rootView.findViewById(R.id.reviewsContainer);
			ScrollView scroll = fragment.rootView.findViewById(R.id.scroll_view);
			if (ratings.getVisibility() == View.VISIBLE) {
				scroll.smoothScrollTo(0, ratings.getTop());
			}
		}
	}
}
