/*
 * Immutable event pairing a booking Uri with an ErrorMessage; both are stored as given, with no
 * null checks.
 */
package be.belmetor.primetime.otto;

import android.net.Uri;

import be.belmetor.primetime.rest.model.ErrorMessage;

public class OnlineBookingFailedEvent {

	final Uri uri;
	final ErrorMessage error;

	public OnlineBookingFailedEvent(Uri bookingUri, ErrorMessage error) {
		this.uri = bookingUri;
		this.error = error;
	}

	public Uri getUri() {
		return uri;
	}

	public ErrorMessage getError() {
		return error;
	}
}
