/*
 * One booking to upload; the service leaves gpsLocation and timestamp null when it has no value
 * for them.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class MobileBookingRequest {
    @Key public GpsLocation gpsLocation;
    @Key public String qrCode;
    @Key public int functionKeyId;
    @Key public int functionKeyButtonCode;
    @Key public String timestamp;
}
