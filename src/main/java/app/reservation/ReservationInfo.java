package app.reservation;

import android.os.SystemClock;

/**
 * What the reservation server last said about an event: its status, whether this device holds a place, and when
 * (uptime millis) it said so
 */
public class ReservationInfo {
	private final ReservationService.ReservationStatus status;
	private final boolean reserved;
	private final long timestamp = SystemClock.uptimeMillis();

	public ReservationInfo(ReservationService.ReservationStatus status, boolean reserved) {
		this.status = status;
		this.reserved = reserved;
	}

	public ReservationService.ReservationStatus getStatus() {
		return status;
	}

	public boolean isReserved() {
		return reserved;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
