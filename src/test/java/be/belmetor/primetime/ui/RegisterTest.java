/*
 * Drives LoginActivity through registration against canned server replies. The login button is
 * enabled only once every field is filled, and a click posts the credentials as XML. The reply
 * then decides the outcome: the employee is stored and HomeActivity opens, the server's reason is
 * shown, or the other server is tried. Both server addresses come from the form, so each test
 * chooses which one can answer.
 */
package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.util.PrefsUtils;

import org.junit.Test;

public class RegisterTest extends AppTest {

    /**
     * Fills both server fields and the user id but not the password, so each test decides when the
     * form becomes complete.
     */
    private LoginActivity fill(String internal, String external) {
        LoginActivity login = start(LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.login_server_internal)).setText(internal);
        ((EditText) login.findViewById(R.id.login_server_external)).setText(external);
        ((EditText) login.findViewById(R.id.login_userid)).setText("jdoe");
        return login;
    }

    @Test
    public void loginRegistersTheUserAndOpensHome() throws Exception {
        answer("POST /mobiledevices/<id>", 200, "<employee><employeeCode>E001</employeeCode>"
                + "<firstName>John</firstName><lastName>Doe</lastName></employee>");
        // The internal server answers, so the external address is only stored, never contacted.
        LoginActivity login = fill(mServerUrl, "http://127.0.0.1:9/");
        Button button = (Button) login.findViewById(R.id.login_button_login);
        // With the password still empty the login button stays disabled.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        assertTrue(button.isEnabled());

        button.performClick();
        serve();

        // The posted body lists password before userName.
        assertTrue(mRequests.get(0), mRequests.get(0).startsWith("POST /mobiledevices/" + DEVICE_ID)
                && mRequests.get(0).endsWith("<employeeCredentials><password>secret</password>"
                + "<userName>jdoe</userName></employeeCredentials>"));
        assertEquals("E001", PrefsUtils.getEmployee().employeeCode);
        assertEquals("http://127.0.0.1:9/", PrefsUtils.getServerExternal());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedLoginShowsTheReasonAndEnablesLoginAgain() throws Exception {
        answer("POST /mobiledevices/<id>", 400, "<errorMessage error=\"1\"><reason>Wrong password"
                + "</reason><solution>Retry</solution></errorMessage>");
        LoginActivity login = fill(mServerUrl, mServerUrl);
        ((EditText) login.findViewById(R.id.login_password)).setText("bad");
        Button button = (Button) login.findViewById(R.id.login_button_login);
        button.performClick();
        // The button is disabled while the request is in flight.
        assertFalse(button.isEnabled());
        serve();

        assertTrue(shows(login, "Wrong password"));
        assertTrue(button.isEnabled());
        // A refused login stores no employee.
        assertEquals(null, PrefsUtils.getEmployee());
    }

    @Test
    public void unreachableServerFallsBackToTheOtherOnce() throws Exception {
        answer("POST /mobiledevices/<id>", 200, "<employee><employeeCode>E001</employeeCode>"
                + "</employee>");
        // The internal address is unreachable, so the post fails there and is retried once on the
        // external server, which then becomes the current server.
        LoginActivity login = fill("http://127.0.0.1:1", mServerUrl);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button_login).performClick();
        serve();

        assertEquals(mServerUrl, PrefsUtils.getCurrentServer());
        assertEquals("E001", PrefsUtils.getEmployee().employeeCode);
    }

    @Test
    public void unreachableServersShowServerError() throws Exception {
        // With both addresses unreachable there is nothing left to try, so the generic server
        // error is shown and the button becomes usable again.
        LoginActivity login = fill("http://127.0.0.1:1", "http://127.0.0.1:1");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        Button button = (Button) login.findViewById(R.id.login_button_login);
        button.performClick();
        serve();

        assertTrue(shows(login, login.getString(R.string.error_server)));
        assertTrue(button.isEnabled());
    }
}
