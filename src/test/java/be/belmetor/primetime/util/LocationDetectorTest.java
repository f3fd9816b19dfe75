/*
 * Robolectric tests of LocationDetector, which hands one Location to a LocationResult callback.
 * One test feeds live fixes and checks which one is accepted by accuracy and age, and that only
 * the first good fix is reported. The other runs the fallback task by hand and checks how it picks
 * among last known fixes: GPS first, then network, then null.
 */
package be.belmetor.primetime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import be.belmetor.primetime.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationDetectorTest extends AppTest {

    private final List<Location> mResults = new ArrayList<Location>();
    private final LocationDetector mDetector = new LocationDetector();

    /**
     * Both providers are enabled before getLocation. Every reported location, null included, is
     * added to mResults.
     */
    private ShadowLocationManager detect() {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mDetector.getLocation(mApp, new LocationDetector.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                mResults.add(location);
            }
        });
        return shadowOf(manager);
    }

    /**
     * Builds a fix that was taken age milliseconds before now and carries only its provider,
     * accuracy and time.
     */
    private static Location fix(String provider, float accuracy, long age) {
        Location fix = new Location(provider);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    @Test
    public void firstFixAccurateAndRecentEnoughIsReported() {
        ShadowLocationManager manager = detect();
        // Neither fix is reported: accuracy 1000 is too coarse, and a network fix 300000 ms old is
        // too old.
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1000, 0));
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50, 300000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mResults.size());

        // Accuracy 999 and age 240000 ms pass. So a fix needs accuracy below 1000, and the age
        // limit lies between 240000 and 300000 ms. The later 5 m GPS fix is ignored, since one
        // report ends the search.
        Location good = fix(LocationManager.NETWORK_PROVIDER, 999, 240000);
        manager.simulateLocation(good);
        shadowOf(Looper.getMainLooper()).idle();
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mResults.size());
        assertEquals(999, mResults.get(0).getAccuracy(), 0);
    }

    @Test
    public void afterTwentySecondsTheLastKnownFixIsReportedGpsFirst() {
        ShadowLocationManager manager = detect();
        Location network = fix(LocationManager.NETWORK_PROVIDER, 30, 1000);
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        Location gps = fix(LocationManager.GPS_PROVIDER, 10, 1000);
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // Cancelling does not stop the runs started by hand below, and each run adds exactly one
        // entry.
        mDetector.cancelGetLocation();
        // What the detector's timer runs after 20 s
        mDetector.new GetLastLocation().run();
        // GPS is taken while it is recent. Once it is 400000 ms old, the network fix is taken;
        // once that also has accuracy 3000, null is reported.
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 10, 400000));
        mDetector.new GetLastLocation().run();
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 3000, 0));
        mDetector.new GetLastLocation().run();

        assertSame(gps, mResults.get(0));
        assertSame(network, mResults.get(1));
        assertNull(mResults.get(2));
    }
}
