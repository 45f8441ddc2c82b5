package app.event.detail;

import android.widget.Toast;

import app.network.ResponseCallback;
import app.reservation.ReservationService;
import de.teldatix.android.eyeguidecf.R;

/**
 * Whether the device still holds its place: the page shows its reservation, or offers to reserve again. A failed
 * request tells so in a toast, here and in the other reservation callbacks.
 */
public class StartReservationCallback implements ResponseCallback {
	protected final EventDetailFragment fragment;

	public StartReservationCallback(EventDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(String response) {
		if (fragment.isAdded()) {
			fragment.reserved = ReservationService.getReservationInfo(fragment.event.getId()).isReserved();
			fragment.updateReservationText();
		}
	}

	@Override
	public void onFailure(Exception e) {
		if (fragment.getContext() != null) {
			Toast.makeText(fragment.getContext(), R.string.error_reservation_failed_subtitle, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onError(int code, String error) {
		onFailure(null);
	}
}
