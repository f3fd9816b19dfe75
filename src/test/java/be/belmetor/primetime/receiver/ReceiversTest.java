/*
 * Tests the broadcast receivers by sending system broadcasts to the app and running the main
 * looper. One test checks that a connectivity change starts a send only once connected. The other
 * checks that boot stores both a wall-clock and an elapsed-time reference, and that time stays
 * trusted only while the two clocks advance alike.
 */
package be.belmetor.primetime.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.util.PrefsUtils;
import be.belmetor.primetime.util.PrimetimeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ReceiversTest extends AppTest {

    /**
     * Sends a connectivity broadcast carrying a Wi-Fi NetworkInfo in the given state.
     */
    private void connectivity(NetworkInfo.State state) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        mApp.sendBroadcast(intent);
        // Idling lets the receiver run before the test inspects what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedNetworkSendsPendingOfflineBookings() {
        connectivity(NetworkInfo.State.DISCONNECTED);
        // A disconnected network starts no service.
        assertNull(shadowOf(mApp).peekNextStartedService());
        connectivity(NetworkInfo.State.CONNECTED);
        // peek leaves the intent queued, so stopAll still serves it.
        Intent send = shadowOf(mApp).peekNextStartedService();
        // The started intent carries op 4 and status 1.
        assertEquals(4, send.getIntExtra("op", -1));
        assertEquals(1, send.getIntExtra("status", -1));
    }

    @Test
    public void bootStoresBothClocksAndTrustLastsWhileTheyRunAlike() {
        // Nothing has been stored before boot, so time is not yet trusted.
        assertFalse(PrimetimeUtils.isTimeTrusted());
        long before = System.currentTimeMillis();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefsUtils.getReferenceTime() >= before);
        // Equal only because the elapsed clock did not move between the broadcast and this read.
        assertEquals(SystemClock.elapsedRealtime(), PrefsUtils.getReferenceElapsed());

        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // Both references are 36,000,000 ms in the past, so both clocks advanced by the same
        // amount.
        PrefsUtils.setReferenceTime(now - 36000000, elapsed - 36000000);
        assertTrue(PrimetimeUtils.isTimeTrusted());
        // Wall time moved 1,000,000 ms but elapsed time only 998,500 ms; a 1,500 ms difference
        // between the clocks loses trust.
        PrefsUtils.setReferenceTime(now - 1000000, elapsed - 998500);
        assertFalse(PrimetimeUtils.isTimeTrusted());
    }
}
