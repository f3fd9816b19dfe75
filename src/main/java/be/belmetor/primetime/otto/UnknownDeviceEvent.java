/*
 * Event with no fields; its type alone is the signal.
 */
package be.belmetor.primetime.otto;

public class UnknownDeviceEvent {
}
