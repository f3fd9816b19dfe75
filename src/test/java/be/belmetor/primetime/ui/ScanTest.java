/*
 * Tests QR scanning end to end without a real camera. The scan helper takes the capture intent the
 * screen started, runs CaptureActivity on it and feeds its camera a preview frame drawn from a
 * generated QR code. It then returns the capture's result to the screen. On login a code fills the
 * server fields; on home a code goes with the next booking, shows as an icon on the scan button,
 * and can be erased or rescanned through a dialog that must survive recreation.
 */
package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.R;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanTest extends AppTest {

    /**
     * Side of the square preview and of the QR code drawn into it, in pixels.
     */
    private static final int SIZE = 240;

    /**
     * Runs the CaptureActivity that the screen started, hands it a camera preview frame showing a
     * QR code with this text, and gives its result back to the screen.
     */
    private void scan(Activity from, String text) throws Exception {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup()
                .get();
        // Sets the preview size so the decoder reads the frame as SIZE by SIZE.
        Camera.Parameters parameters = capture.mCamera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        capture.mCamera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // A YUV 4:2:0 preview frame holds SIZE*SIZE luma bytes plus half as many chroma bytes:
        // 240*240*3/2 = 86,400.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Only the luma plane is written, with dark modules as 0 and light ones as 255,
                // which is enough for a grayscale decode.
                frame[y * SIZE + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(capture.mCamera).invokePreviewCallback(frame);

        // A decoded code makes the capture finish; its result code and intent are then delivered
        // to the screen as if it had returned.
        assertTrue(capture.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginCodeFillsBothServers() throws Exception {
        LoginActivity login = start(LoginActivity.class).get();
        login.findViewById(R.id.login_button_scan).performClick();
        // One code holding two addresses separated by a semicolon fills the internal field, then
        // the external one.
        scan(login, "http://127.0.0.1:8080;http://localhost:8081");

        assertEquals("http://127.0.0.1:8080", text(login, R.id.login_server_internal));
        assertEquals("http://localhost:8081", text(login, R.id.login_server_external));
        ((EditText) login.findViewById(R.id.login_userid)).setText("jdoe");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        assertTrue(login.findViewById(R.id.login_button_login).isEnabled());

        login.findViewById(R.id.login_button_scan).performClick();
        // A code with a single address replaces only the internal server and keeps the external
        // one.
        scan(login, "http://127.0.0.2");
        assertEquals("http://127.0.0.2", text(login, R.id.login_server_internal));
        assertEquals("http://localhost:8081", text(login, R.id.login_server_external));
    }

    @Test
    public void scannedCodeGoesWithTheNextBookingAndCanBeErased() throws Exception {
        registered(PROFILE);
        answer("GET /mobiledevices/<id>", 200, PROFILE);
        answer("POST /mobiledevices/<id>/bookings", 200, "<mobileBookingResponses>"
                + "<mobileBookingResponse><succeeded>true</succeeded></mobileBookingResponse>"
                + "</mobileBookingResponses>");
        ActivityController<HomeActivity> controller = start(HomeActivity.class);
        HomeActivity home = controller.get();
        Button scanButton = (Button) home.findViewById(R.id.home_scan);
        scanButton.performClick();
        scan(home, "PT-42");
        // A held code is shown as the scan button's left drawable.
        assertNotNull(scanButton.getCompoundDrawables()[0]);

        // The next booking takes the code: it is stored on the row and sent as qrCode, after which
        // the icon is cleared.
        home.findViewById(R.id.home_button_zero).performClick();
        serve();
        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI,
                Bookings.Query.PROJECTION, null, null, null);
        c.moveToFirst();
        assertEquals("PT-42", c.getString(Bookings.Query.QR_CODE));
        assertTrue(mRequests.get(mRequests.size() - 1).contains("<qrCode>PT-42</qrCode>"));
        assertNull(scanButton.getCompoundDrawables()[0]);

        scanButton.performClick();
        scan(home, "PT-43");
        // Pressing scan while a code is held opens a dialog instead of the camera; its negative
        // button erases the code.
        scanButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scanButton.getCompoundDrawables()[0]);

        scanButton.performClick();
        scan(home, "PT-44");
        scanButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is raised and the activity recreated, then the positive button of the latest
        // dialog is clicked. The capture must start from, and return to, the new instance, which
        // then shows the PT-45 icon.
        controller.recreate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan(controller.get(), "PT-45");
        assertNotNull(((Button) controller.get().findViewById(R.id.home_scan))
                .getCompoundDrawables()[0]);
    }
}
