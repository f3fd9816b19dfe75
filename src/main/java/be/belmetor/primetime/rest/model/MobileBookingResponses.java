/*
 * Batch of per-booking results, bound under the singular key mobileBookingResponse.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

import java.util.List;

public class MobileBookingResponses {
    @Key("mobileBookingResponse") public List<MobileBookingResponse> mobileBookingResponses;
}
