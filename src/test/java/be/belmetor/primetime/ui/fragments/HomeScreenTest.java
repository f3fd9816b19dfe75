/*
 * Robolectric tests of the home screen, built on the shared setup in AppTest. Each test registers
 * a device with a profile text and lets the home activity fetch it. It then checks the views: the
 * clock and function key buttons, the scan and location controls that profile flags switch, a
 * location fix that travels into the stored booking and the sent request, and the history screen
 * opened from the menu. Time passes only when a test idles the main looper, so posted or delayed
 * work must be flushed before a view is checked.
 */
package be.belmetor.primetime.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;
import be.belmetor.primetime.ui.HistoryActivity;
import be.belmetor.primetime.ui.HomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeScreenTest extends AppTest {

    /**
     * Builds a home screen for one profile text. The profile reply is set before the activity
     * starts, and serve is called only after start, so the profile request from the started
     * activity can be answered before any view is read.
     */
    private HomeActivity home(String profile) throws Exception {
        registered(profile);
        answer("GET /mobiledevices/<id>", 200, profile);
        HomeActivity home = start(HomeActivity.class).get();
        serve();
        return home;
    }

    /**
     * Casts to TextView, so it needs the id of a text view; buttons also work, since Button
     * extends TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsClockKeysAndTheSelectedKeysButtons() throws Exception {
        HomeActivity home = home(PROFILE);
        ((TextView) home.findViewById(R.id.home_time_s)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(home, R.id.home_time_hm).matches("\\d\\d:\\d\\d"));
        assertTrue(text(home, R.id.home_time_s).matches("\\d\\d"));

        Spinner keys = (Spinner) home.findViewById(R.id.home_function_keys);
        // PROFILE lists its function keys in this order. The first key, Attendance, has the two
        // buttons In and Out.
        assertEquals("Attendance", keys.getAdapter().getItem(0).toString());
        assertEquals("Meeting", keys.getAdapter().getItem(1).toString());
        assertEquals("In", text(home, R.id.home_button_zero));
        assertEquals("Out", text(home, R.id.home_button_one));
        // PROFILE allows scanning and needs no location, so the location icon is gone and the
        // first button can be used at once.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_scan).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_location).getVisibility());
        assertTrue(home.findViewById(R.id.home_button_zero).isEnabled());

        keys.setSelection(1);
        // The spinner reports the selection through the main looper, so it must be idled before
        // the buttons change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", text(home, R.id.home_button_zero));
        // Meeting has only one button, so the second button is hidden rather than left blank.
        assertEquals(View.GONE, home.findViewById(R.id.home_button_one).getVisibility());
    }

    @Test
    public void scanIsHiddenWhenNotAllowedAndButtonsWaitForAFixAtMostTenSeconds()
            throws Exception {
        // Plain text replacement switches both flags. It does nothing if PROFILE lacks the exact
        // strings <qrCodeScan>1 or <locationRegistrationMode>0.
        HomeActivity home = home(PROFILE.replace("<qrCodeScan>1", "<qrCodeScan>0")
                .replace("<locationRegistrationMode>0", "<locationRegistrationMode>1"));
        assertEquals(View.GONE, home.findViewById(R.id.home_scan).getVisibility());
        // Location registration is on and no fix is simulated, so the booking buttons start
        // disabled.
        assertFalse(home.findViewById(R.id.home_button_zero).isEnabled());
        // Idling 9900 ms and then 100 ms more pins the wait to exactly 10 s: the button is still
        // off at 9900 ms and on at 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(home.findViewById(R.id.home_button_zero).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(home.findViewById(R.id.home_button_zero).isEnabled());
    }

    @Test
    public void locationFixTurnsTheIconGreenAndGoesWithTheBooking() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 200, "<mobileBookingResponses>"
                + "<mobileBookingResponse><succeeded>true</succeeded></mobileBookingResponse>"
                + "</mobileBookingResponses>");
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before home() runs, so it is already enabled when the
        // activity starts.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        HomeActivity home = home(PROFILE.replace("<locationRegistrationMode>0",
                "<locationRegistrationMode>1"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.85);
        fix.setLongitude(4.35);
        fix.setAccuracy(25);
        // The fix is dated 3000 ms back, so its stored age must be at least 3000 ms.
        fix.setTime(System.currentTimeMillis() - 3000);
        shadowOf(manager).simulateLocation(fix);
        // The simulated fix reaches the activity through the main looper, so idling lets it arrive
        // before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = (ImageView) home.findViewById(R.id.home_location);
        assertEquals(R.drawable.ic_location_green,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        Button button = (Button) home.findViewById(R.id.home_button_zero);
        assertTrue(button.isEnabled());

        button.performClick();
        serve();
        // Only one booking was made, so the first row of the bookings table is that booking.
        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI,
                Bookings.Query.PROJECTION, null, null, null);
        c.moveToFirst();
        assertEquals(50.85, c.getDouble(Bookings.Query.LATITUDE), 1e-9);
        assertEquals(4.35, c.getDouble(Bookings.Query.LONGITUDE), 1e-9);
        assertEquals(25, c.getDouble(Bookings.Query.ACCURACY), 1e-9);
        assertTrue(c.getLong(Bookings.Query.FIX_AGE) >= 3000);
        // The booking is expected as the second recorded request. Latitude and longitude must be
        // the last children of gpsLocation, in that order.
        assertTrue(mRequests.get(1).contains("<latitude>50.85</latitude><longitude>4.35"
                + "</longitude></gpsLocation>"));
    }

    @Test
    public void historyFromTheMenuListsBookingsNewestFirst() throws Exception {
        answer("POST /mobiledevices/<id>/bookings", 200, "<mobileBookingResponses>"
                + "<mobileBookingResponse><registrationTimestamp>2020-01-01T00:00:00.000Z"
                + "</registrationTimestamp><succeeded>true</succeeded></mobileBookingResponse>"
                + "</mobileBookingResponses>");
        HomeActivity home = home(PROFILE);
        // In is clicked and served, so its booking gets the successful reply. Out is clicked
        // without serve, so it stays pending.
        home.findViewById(R.id.home_button_zero).performClick();
        serve();
        home.findViewById(R.id.home_button_one).performClick();

        shadowOf(home).clickMenuItem(R.id.action_history);
        // Clicking the menu item only records the intent. The history activity is then built from
        // that intent so its list can be read.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        ViewGroup content = (ViewGroup) Robolectric.buildActivity(HistoryActivity.class, intent)
                .setup().get().findViewById(android.R.id.content);
        ListView list = (ListView) content.getChildAt(0);
        // Newest first: the later Out booking comes first and is still pending, and the earlier In
        // booking comes second, marked sent.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Out, Attendance  pending"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("In, Attendance  sent"));
    }
}
