package be.belmetor.primetime.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;

import java.time.Duration;

import org.junit.Test;

public class PrimetimeServiceTest extends AppTest {

    @Test
    public void identicalRequestsRunOnceAndTheServiceStopsFiveSecondsAfterTheLast()
            throws Exception {
        registered(PROFILE);
        answer("GET /mobiledevices/<id>", 200, PROFILE);
        int first = PrimetimeService.loadDeviceProfile(mApp);
        assertEquals(first, PrimetimeService.loadDeviceProfile(mApp));
        assertNotEquals(PrimetimeService.sendBookings(mApp, Bookings.STATUS_PENDING_ONLINE),
                PrimetimeService.sendBookings(mApp, Bookings.STATUS_PENDING_OFFLINE));
        assertTrue(PrimetimeService.isRequestPending(first));
        serve();

        assertFalse(PrimetimeService.isRequestPending(first));
        assertEquals(1, mRequests.size());
        assertNull(shadowOf(mApp).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }
}
