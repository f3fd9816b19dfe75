/*
 * Immutable event holding a single Uri, set at construction and returned unchanged.
 */
package be.belmetor.primetime.otto;

import android.net.Uri;

public class OnlineBookingSentEvent {

	final Uri uri;

	public OnlineBookingSentEvent(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
