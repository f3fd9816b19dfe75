/*
 * Error code, reason and solution; the code is read from an '@error' attribute.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class ErrorMessage {
    @Key("@error") public int error;
    @Key public String reason;
    @Key public String solution;
}
