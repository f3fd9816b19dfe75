/*
 * Immutable event that carries one text string, set at construction.
 */
package be.belmetor.primetime.otto;

public class BookingAcceptedEvent {
	
	final String text;
	
	public BookingAcceptedEvent (String text) {
		this.text = text;
	}
	
	public String getText () { return text; }
}
