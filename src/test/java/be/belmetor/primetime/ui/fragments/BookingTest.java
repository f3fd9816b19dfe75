/*
 * Tests booking from the home screen against canned server replies. The home helper stores and
 * serves a profile, so the first recorded request is always the profile GET and a booking post is
 * the second. Helpers cut the network, set a trusted clock reference, read rows in insertion order
 * and read the latest dialog. Together they reach each outcome: sent and confirmed with the server
 * time, stored offline, refused with a reason, or stopped by a booking rule before anything is
 * stored. Variants of PROFILE switch the offline, location and QR rules.
 */
package be.belmetor.primetime.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;
import be.belmetor.primetime.ui.HomeActivity;
import be.belmetor.primetime.util.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookingTest extends AppTest {

    /**
     * One accepted answer whose registrationTimestamp replaces the booking's own date.
     */
    private static final String ACCEPTED = "<mobileBookingResponse><registrationTimestamp>"
            + "2026-12-15T10:00:00.000Z</registrationTimestamp><succeeded>true</succeeded>"
            + "</mobileBookingResponse>";

    private ActivityController<HomeActivity> home(String profile) throws Exception {
        registered(profile);
        answer("GET /mobiledevices/<id>", 200, profile);
        ActivityController<HomeActivity> home = start(HomeActivity.class);
        serve();
        return home;
    }

    /**
     * With no active network the app treats the device as offline.
     */
    private void offline() {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** A reference taken ten hours ago, both clocks having run alike since. */
    private void trustClock() {
        // 36,000,000 ms is 10 × 3,600,000 ms; shifting wall time and elapsed time back by the same
        // amount keeps their difference, so the clock reads as unchanged since the reference.
        long tenHours = 36000000;
        PrefsUtils.setReferenceTime(System.currentTimeMillis() - tenHours,
                SystemClock.elapsedRealtime() - tenHours);
    }

    private Cursor rows() {
        // Ordered by _ID, so the first row is the first one inserted.
        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI,
                Bookings.Query.PROJECTION, null, null, Bookings._ID);
        c.moveToFirst();
        return c;
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String time(long millis) {
        // Formats in the default time zone, the same zone the app's messages are checked in here.
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    @Test
    public void onlineBookingIsSentAndConfirmedWithTheServerTime() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 200,
                "<mobileBookingResponses>" + ACCEPTED + "</mobileBookingResponses>");
        // The second function key is then selected; its label is Start, and its booking is sent
        // with button code 7 and key id 12.
        HomeActivity home = home(PROFILE).get();
        ((Spinner) home.findViewById(R.id.home_function_keys)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.home_button_zero).performClick();

        Cursor c = rows();
        // Right after the click the row exists as pending online, and the button stays disabled
        // until the reply comes.
        assertEquals(Bookings.STATUS_PENDING_ONLINE, c.getInt(Bookings.Query.STATUS));
        assertEquals("Start", c.getString(Bookings.Query.FUNCTION_KEY_BUTTON_LABEL));
        assertFalse(home.findViewById(R.id.home_button_zero).isEnabled());
        serve();

        // Index 1 because index 0 is the profile GET made when home started.
        assertTrue(mRequests.get(1), mRequests.get(1).contains("<mobileBookingRequest>"
                + "<functionKeyButtonCode>7</functionKeyButtonCode><functionKeyId>12"
                + "</functionKeyId></mobileBookingRequest>"));
        c = rows();
        assertEquals(Bookings.STATUS_SENT, c.getInt(Bookings.Query.STATUS));
        // The registrationTimestamp of ACCEPTED as epoch milliseconds; the row's date takes this
        // value.
        long serverTime = 1797328800000L;
        assertEquals(serverTime, c.getLong(Bookings.Query.DATE));
        assertEquals("Start, Meeting at " + time(serverTime), dialog());
        assertTrue(home.findViewById(R.id.home_button_zero).isEnabled());
    }

    @Test
    public void offlineBookingIsKeptWhenAllowedAndTheClockIsTrusted() throws Exception {
        HomeActivity home = home(PROFILE).get();
        offline();
        trustClock();
        // Button one books Out; with no network, offline booking allowed and a trusted clock, the
        // booking is stored for later and nothing is sent.
        home.findViewById(R.id.home_button_one).performClick();

        Cursor c = rows();
        assertEquals(Bookings.STATUS_PENDING_OFFLINE, c.getInt(Bookings.Query.STATUS));
        assertEquals("Out at " + time(c.getLong(Bookings.Query.DATE))
                + " is stored and will be sent later.", dialog());
        // Only the profile GET reached the server.
        assertEquals(1, mRequests.size());
    }

    @Test
    public void refusedOnlineBookingIsKeptOfflineWhenAllowed() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 400, "<errorMessage error=\"9\"><reason>"
                + "Closed</reason></errorMessage>");
        HomeActivity home = home(PROFILE).get();
        home.findViewById(R.id.home_button_zero).performClick();
        serve();

        Cursor c = rows();
        // A refused online booking falls back to pending offline when the profile allows it, and
        // shows the same stored message as an offline booking.
        assertEquals(Bookings.STATUS_PENDING_OFFLINE, c.getInt(Bookings.Query.STATUS));
        assertEquals("In at " + time(c.getLong(Bookings.Query.DATE))
                + " is stored and will be sent later.", dialog());
        assertTrue(home.findViewById(R.id.home_button_zero).isEnabled());
    }

    @Test
    public void refusedOnlineBookingShowsTheReasonWhenOfflineIsNotAllowed() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 400, "<errorMessage error=\"9\"><reason>"
                + "Closed</reason></errorMessage>");
        HomeActivity home = home(PROFILE.replace("<bookingOfflineAllowed>true",
                "<bookingOfflineAllowed>false")).get();
        home.findViewById(R.id.home_button_zero).performClick();
        serve();

        assertTrue(shows(home, "Closed"));
        // Without offline booking the row stays pending online and the server's reason is shown.
        assertEquals(Bookings.STATUS_PENDING_ONLINE, rows().getInt(Bookings.Query.STATUS));
        assertTrue(home.findViewById(R.id.home_button_zero).isEnabled());
    }

    @Test
    public void pendingOfflineBookingsAreSentWithTheirOwnTimeWhenHomeResumes() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 200,
                "<mobileBookingResponses>" + ACCEPTED + "</mobileBookingResponses>");
        ContentValues cv = new ContentValues();
        cv.put(Bookings.STATUS, Bookings.STATUS_PENDING_OFFLINE);
        // A row stored earlier with its own date; home sends it right after the profile load.
        cv.put(Bookings.DATE, 1797321600000L);
        cv.put(Bookings.FUNCTION_KEY, 0);
        cv.put(Bookings.FUNCTION_KEY_BUTTON, 2);
        mApp.getContentResolver().insert(Bookings.CONTENT_URI, cv);
        home(PROFILE);

        // The timestamp sent is the row's own date, formatted in the default zone, not the time of
        // sending.
        assertTrue(mRequests.get(1), mRequests.get(1).contains("<timestamp>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(1797321600000L))
                + "</timestamp>"));
        assertEquals(Bookings.STATUS_SENT, rows().getInt(Bookings.Query.STATUS));
    }

    private void assertRefused(HomeActivity home, int message) {
        home.findViewById(R.id.home_button_zero).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message string also serves as the assertion's failure text.
        assertTrue(home.getString(message), shows(home, home.getString(message)));
        // Clears shown messages so the next check cannot match one left over from this one.
        Crouton.cancelAllCroutons();
    }

    /**
     * Delivers a current GPS fix with 10 m accuracy, marked as mock or not, and idles so listeners
     * receive it.
     */
    private void fix(boolean mock) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setMock(mock);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookingRulesEachShowTheirOwnMessageInTurnAndStoreNothing() throws Exception {
        // Location mode 2, QR scan 2 and no offline booking make every rule apply at once, so each
        // fix reveals the next refusal.
        ActivityController<HomeActivity> controller = home(PROFILE
                .replace("<locationRegistrationMode>0", "<locationRegistrationMode>2")
                .replace("<qrCodeScan>1", "<qrCodeScan>2")
                .replace("<bookingOfflineAllowed>true", "<bookingOfflineAllowed>false"));
        HomeActivity home = controller.get();
        offline();
        // Order of checks: no location fix, then no QR code, then an untrusted clock, then a mock
        // location; only with all of these met does the offline device reach the server error.
        assertRefused(home, R.string.home_error_location);
        fix(true);
        assertRefused(home, R.string.home_error_qr);
        ((HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_content))
                .mQrCode = "PT-1";
        assertRefused(home, R.string.home_error_time);
        trustClock();
        assertRefused(home, R.string.home_error_mock_locations);
        // The pause and resume happen before the real fix, and the clock is trusted again after
        // them.
        controller.pause().resume();
        fix(false);
        trustClock();
        assertRefused(home, R.string.error_server);
        // None of the refused attempts stored a row.
        assertEquals(0, rows().getCount());
    }
}
