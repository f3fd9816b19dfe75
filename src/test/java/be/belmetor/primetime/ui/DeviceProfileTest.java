/*
 * Follows HomeActivity as it fetches the device profile and reacts to the reply. Depending on the
 * reply it shows the home screen, restarts in the profile's language, leaves everything as it is
 * when nothing changed, or returns to login when the server answers 410.
 */
package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.ui.fragments.HomeFragment;
import be.belmetor.primetime.util.PrefsUtils;

import org.junit.Test;

public class DeviceProfileTest extends AppTest {

    /**
     * Stores both servers and an empty employee but no profile, so HomeActivity must fetch the
     * profile before it can show home.
     */
    private HomeActivity firstStart() {
        PrefsUtils.setServers(mServerUrl, mServerUrl);
        PrefsUtils.setEmployee(new Employee());
        return start(HomeActivity.class).get();
    }

    @Test
    public void firstStartLoadsTheProfileAndShowsHome() throws Exception {
        answer("GET /mobiledevices/<id>", 200, PROFILE);
        HomeActivity home = firstStart();
        // The loading view stays visible until serve lets the GET be answered.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_loading).getVisibility());
        serve();

        assertEquals(View.GONE, home.findViewById(R.id.home_loading).getVisibility());
        assertEquals("Attendance",
                PrefsUtils.getDeviceProfile().functionKeys.functionKeys.get(0).description);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content)
                instanceof HomeFragment);
        assertFalse(home.isFinishing());
    }

    @Test
    public void profileInAnotherLanguageRestartsHomeInIt() throws Exception {
        // Switches the profile's language field from 0 to 1, which the test then expects to be
        // stored as "nl".
        answer("GET /mobiledevices/<id>", 200, PROFILE.replace("<language>0", "<language>1"));
        HomeActivity home = firstStart();
        serve();

        assertTrue(home.isFinishing());
        assertEquals("nl", PrefsUtils.getLanguage());
        // The restarted HomeActivity loads the profile again, so it needs its own serve before its
        // button shows the Dutch label.
        HomeActivity restarted = (HomeActivity) next(home).get();
        serve();
        assertEquals("QR-code scannen",
                ((Button) restarted.findViewById(R.id.home_scan)).getText().toString());
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void unchangedProfileOnResumeChangesNothing() throws Exception {
        answer("GET /mobiledevices/<id>", 200, PROFILE);
        // With the same profile already stored, a resume still fetches it, but the equal answer
        // neither starts nor finishes anything.
        registered(PROFILE);
        HomeActivity home = start(HomeActivity.class).get();
        serve();

        // Requests are recorded as method, path and body separated by spaces; this GET has no
        // body, hence the trailing space.
        assertEquals("GET /mobiledevices/" + DEVICE_ID + " ", mRequests.get(0));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void unknownDeviceReturnsToLogin() throws Exception {
        answer("GET /mobiledevices/<id>", 410, "");
        HomeActivity home = firstStart();
        serve();

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A 410 only sends the user back to login; the stored employee is kept.
        assertNotNull(PrefsUtils.getEmployee());
    }
}
