/*
 * Batch of bookings; each list item binds under the singular key mobileBookingRequest.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

import java.util.List;

public class MobileBookingRequests {
    @Key("mobileBookingRequest") public List<MobileBookingRequest> mobileBookingRequests;
    
}
