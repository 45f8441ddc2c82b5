/*
 * Shows the reservation status of the page's event. Success records whether it is reserved and
 * reuses onFailure to hide the loading view and refresh the text; a RED status then opens the
 * rating flow.
 */
package app.event.detail;

import app.network.ResponseCallback;
import app.reservation.ReservationInfo;
import app.reservation.ReservationService;

/**
 * The reservation status of the page's event: shown; a closed (red) event goes on to its rating
 */
public class StatusCallback implements ResponseCallback {
	private final EventDetailFragment fragment;

	public StatusCallback(EventDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(String response) {
		// The response text is not read; the status comes from ReservationService.
		ReservationInfo info = ReservationService.getReservationInfo(fragment.event.getId());
		fragment.reserved = info.isReserved();
		onFailure(null);
		if (info.getStatus() == ReservationService.ReservationStatus.RED && fragment.isAdded()) {
			fragment.startRatingFlow(fragment.event.getId(), false);
		}
	}

	@Override
	public void onFailure(Exception e) {
		if (fragment.isAdded()) {
			fragment.setLoadingVisible(false);
			fragment.updateReservationText();
		}
	}

	@Override
	public void onError(int code, String error) {
		onFailure(null);
	}
}
