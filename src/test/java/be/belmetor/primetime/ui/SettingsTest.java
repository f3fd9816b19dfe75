/*
 * Covers deregistration from SettingsActivity. The helper stores an employee, opens settings,
 * clicks the deregister preference and confirms its dialog, after which the preference stays
 * disabled while the DELETE runs. A successful reply clears stored bookings, employee and profile,
 * finishes settings, and sends a paused HomeActivity to login when it resumes. An error reply
 * re-enables the preference and shows the server's reason. A confirmation given on a dialog
 * rebuilt after recreation still sends the request.
 */
package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

    /**
     * Returns with the DELETE requested but not yet answered; callers run serve to see the
     * outcome.
     */
    private SettingsActivity deregister() {
        registered(PROFILE);
        Employee employee = new Employee();
        employee.employeeCode = "E001";
        employee.firstName = "John";
        employee.lastName = "Doe";
        PrefsUtils.setEmployee(employee);
        SettingsActivity settings = start(SettingsActivity.class).get();
        // The deregister preference is found by its visible title.
        View button = findByText(settings, settings.getString(R.string.settings_deregister));
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the preference's disabled state can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isEnabled());
        return settings;
    }

    @Test
    public void deregisterClearsTheDeviceAndReturnsToLogin() throws Exception {
        answer("GET /mobiledevices/<id>", 200, PROFILE);
        answer("DELETE /mobiledevices/<id>", 200, "");
        ContentValues cv = new ContentValues();
        // An already-sent booking row, which deregistering must still remove.
        cv.put(Bookings.STATUS, Bookings.STATUS_SENT);
        mApp.getContentResolver().insert(Bookings.CONTENT_URI, cv);
        // A HomeActivity left paused in the background has to react to the deregistration once it
        // resumes.
        ActivityController<HomeActivity> home = start(HomeActivity.class);
        serve();
        home.pause();

        SettingsActivity settings = deregister();
        // The account preference shows the employee code as title and first and last name as
        // summary.
        assertEquals("E001", settings.findPreference("settings_account").getTitle());
        assertEquals("John Doe", settings.findPreference("settings_account").getSummary());
        // The external-server summary shows the stored server address.
        assertEquals(mServerUrl, settings.findPreference("settings_server_external").getSummary());
        serve();

        assertTrue(mRequests.contains("DELETE /mobiledevices/" + DEVICE_ID + " "));
        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI, null, null, null, null);
        // Even the already-sent row is removed.
        assertEquals(0, c.getCount());
        assertNull(PrefsUtils.getEmployee());
        assertNull(PrefsUtils.getDeviceProfile());
        assertTrue(settings.isFinishing());
        home.resume();
        // Only when resumed does the old HomeActivity move on to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity()
                .getComponent().getClassName());
    }

    @Test
    public void serverErrorEnablesDeregisterAgain() throws Exception {
        answer("DELETE /mobiledevices/<id>", 400, "<errorMessage error=\"5\"><reason>Locked"
                + "</reason></errorMessage>");
        SettingsActivity settings = deregister();
        serve();

        assertTrue(findByText(settings, settings.getString(R.string.settings_deregister))
                .isEnabled());
        assertTrue(shows(settings, "Locked"));
        // An error reply leaves settings open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void deregisterConfirmedOnTheDialogRestoredAfterRecreateIsSent() throws Exception {
        answer("DELETE /mobiledevices/<id>", 200, "");
        registered(PROFILE);
        // Clicking deregister opens the confirm dialog, and recreating destroys this instance
        // while the dialog is showing.
        ActivityController<SettingsActivity> settings = start(SettingsActivity.class);
        findByText(settings.get(), settings.get().getString(R.string.settings_deregister))
                .performClick();
        settings.recreate();
        // Robolectric keeps shown dialogs itself, so the restore that the host runs through the
        // new instance's onCreateDialog is done here.
        AlertDialog restored = (AlertDialog) settings.get().onCreateDialog(6217);
        restored.show();
        restored.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        serve();

        assertTrue(mRequests.contains("DELETE /mobiledevices/" + DEVICE_ID + " "));
        assertTrue(settings.get().isFinishing());
    }
}
