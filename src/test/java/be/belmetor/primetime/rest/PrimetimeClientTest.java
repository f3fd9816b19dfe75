/*
 * Checks how PrimetimeClient turns HTTP error replies into exceptions, running each client call
 * against the same canned replies. A 400 reply with an errorMessage body must surface as
 * PrimetimeException carrying the body's error number and reason. A 410 reply with an empty body
 * must surface as UnknownDeviceException on every device endpoint.
 */
package be.belmetor.primetime.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.rest.exception.PrimetimeException;
import be.belmetor.primetime.rest.exception.UnknownDeviceException;
import be.belmetor.primetime.rest.model.EmployeeCredentials;
import be.belmetor.primetime.rest.model.MobileBookingRequests;

import com.google.api.client.http.javanet.NetHttpTransport;

import org.junit.Test;

public class PrimetimeClientTest extends AppTest {

    /**
     * The client builds its requests on a plain java.net transport, so each call goes over real
     * HTTP to the replies set up with answer.
     */
    private final PrimetimeClient mClient = new PrimetimeClient(
            new NetHttpTransport().createRequestFactory());

    /**
     * Lets method references and lambdas that throw checked exceptions share one array and one
     * loop.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void errorMessageBecomesPrimetimeExceptionWithItsReason() throws Exception {
        registered(PROFILE);
        String error = "<errorMessage error=\"7\"><reason>Not now</reason></errorMessage>";
        answer("GET /mobiledevices/<id>", 400, error);
        answer("DELETE /mobiledevices/<id>", 400, error);
        answer("POST /mobiledevices/<id>/bookings", 400, error);
        for (Call call : new Call[] {mClient::loadMobileDeviceProfile, mClient::deregisterUser,
                () -> mClient.sendBookings(new MobileBookingRequests())}) {
            try {
                call.run();
                // Reached only if the call returned normally, which fails the test.
                fail();
            } catch (PrimetimeException e) {
                assertEquals(7, e.getError().error);
                assertEquals("Not now", e.getError().reason);
            }
        }
    }

    @Test
    public void goneBecomesUnknownDeviceException() throws Exception {
        registered(PROFILE);
        answer("GET /mobiledevices/<id>", 410, "");
        answer("DELETE /mobiledevices/<id>", 410, "");
        answer("POST /mobiledevices/<id>/bookings", 410, "");
        // Only this test also covers registerUser, which posts to the device path itself and so
        // needs its own 410 reply.
        answer("POST /mobiledevices/<id>", 410, "");
        for (Call call : new Call[] {mClient::loadMobileDeviceProfile, mClient::deregisterUser,
                () -> mClient.sendBookings(new MobileBookingRequests()),
                () -> mClient.registerUser(new EmployeeCredentials())}) {
            try {
                call.run();
                fail();
            } catch (UnknownDeviceException e) {
                // expected
            }
        }
    }
}
