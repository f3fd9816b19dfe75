/*
 * Exercises PrimetimeService's request queue and how booking replies are applied. Each static
 * request method returns a request id: identical requests share an id and run once, while distinct
 * ones get their own. After serve lets queued work and the canned replies run, the tests check
 * pending state, recorded requests, the service's delayed self-stop and the status each booking
 * row ends with. The last test checks that IntentPool hands back a pooled intent unchanged.
 */
package be.belmetor.primetime.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
        // Loading the profile twice before serving yields the same id, so the second call joins
        // the first request instead of queuing another.
        int first = PrimetimeService.loadDeviceProfile(mApp);
        assertEquals(first, PrimetimeService.loadDeviceProfile(mApp));
        // Sends for different statuses are different requests, each with its own id.
        assertNotEquals(PrimetimeService.sendBookings(mApp, Bookings.STATUS_PENDING_ONLINE),
                PrimetimeService.sendBookings(mApp, Bookings.STATUS_PENDING_OFFLINE));
        assertTrue(PrimetimeService.isRequestPending(first));
        serve();

        assertFalse(PrimetimeService.isRequestPending(first));
        // One request in total reached the server, so the second profile load was merged into the
        // first.
        assertEquals(1, mRequests.size());
        assertNull(shadowOf(mApp).getNextStartedService());
        // Worked timing: 4,900 ms after the last request the service is still running; after
        // another 100 ms, 5,000 in all, it has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void refusedItemOfAMixedAnswerIsSetBackToPendingOffline() throws Exception {
        registered(PROFILE);
        answer("POST /mobiledevices/<id>/bookings", 200, "<mobileBookingResponses>"
                + "<mobileBookingResponse><succeeded>true</succeeded></mobileBookingResponse>"
                + "<mobileBookingResponse><succeeded>false</succeeded></mobileBookingResponse>"
                + "</mobileBookingResponses>");
        ContentValues cv = new ContentValues();
        cv.put(Bookings.STATUS, Bookings.STATUS_PENDING_ONLINE);
        // Inserted newest first, so the row dated 2000 gets the lower id and the row dated 1000
        // the higher one.
        for (long date : new long[] {2000, 1000}) {
            cv.put(Bookings.DATE, date);
            mApp.getContentResolver().insert(Bookings.CONTENT_URI, cv);
        }
        PrimetimeService.sendBookings(mApp, Bookings.STATUS_PENDING_ONLINE);
        serve();

        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI,
                Bookings.Query.PROJECTION, null, null, Bookings.OLDEST_FIRST);
        // Read oldest first, the row dated 1000 took the first (accepted) answer and the row dated
        // 2000 the second (refused) one, so answers are paired with bookings in date order, not
        // insertion order.
        c.moveToFirst();
        assertEquals(Bookings.STATUS_SENT, c.getInt(Bookings.Query.STATUS));
        c.moveToNext();
        assertEquals(Bookings.STATUS_PENDING_OFFLINE, c.getInt(Bookings.Query.STATUS));
    }

    @Test
    public void pooledIntentWithoutExtrasIsHandedOutAgain() {
        IntentPool pool = new IntentPool(1);
        // An intent put back without extras must come out of get with its extras still null.
        pool.put(new Intent());
        assertNull(pool.get(mApp, PrimetimeService.class).getExtras());
    }
}
