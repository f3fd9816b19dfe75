/*
 * Position fix with its accuracy and its age in milliseconds, bound by field name.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class GpsLocation {
    @Key public double accuracy;
    @Key public double latitude;
    @Key public double longitude;
    @Key public long fixAgeMillis;
}
