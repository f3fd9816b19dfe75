/*
 * Checked exception with no data; the service maps it to UnknownDeviceEvent.
 */
package be.belmetor.primetime.rest.exception;

public class UnknownDeviceException extends Exception {
}
