package app.event.detail;

import app.reservation.ReservationService;

/**
 * The answer to a reservation: the page shows whether the place is reserved
 */
public class ReserveCallback extends StartReservationCallback {
	private final String eventId;

	public ReserveCallback(EventDetailFragment fragment, String eventId) {
		super(fragment);
		this.eventId = eventId;
	}

	@Override
	public void onSuccess(String response) {
		if (fragment.isAdded() && eventId.equals(fragment.event.getId())) {
			fragment.reserved = ReservationService.getReservationInfo(eventId).isReserved();
			fragment.updateReservationText();
		}
	}
}
