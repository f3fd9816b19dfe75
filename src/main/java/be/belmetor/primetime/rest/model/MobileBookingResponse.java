/*
 * Per-booking result: a success flag, error details and the server's registration timestamp
 * string.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class MobileBookingResponse {
    @Key public boolean succeeded;
    @Key public ErrorMessage errorMessage;
    @Key public String registrationTimestamp;
    
}
