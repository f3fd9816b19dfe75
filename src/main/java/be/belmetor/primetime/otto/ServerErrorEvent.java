/*
 * Immutable event wrapping an optional ErrorMessage.
 */
package be.belmetor.primetime.otto;

import be.belmetor.primetime.rest.model.ErrorMessage;

public class ServerErrorEvent {
	
	final ErrorMessage error;

	/**
	 * This constructor leaves the error null, so getError callers must handle null.
	 */
	public ServerErrorEvent () {
		this.error = null;
	}
	
	public ServerErrorEvent(ErrorMessage error) {
		this.error = error;
	}
	
	public ErrorMessage getError () { return error; }
}
