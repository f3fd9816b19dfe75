/*
 * Listens for connectivity broadcasts and, when the reported network is connected, asks
 * PrimetimeService to resend bookings in the STATUS_PENDING_OFFLINE state. Intents with any other
 * action are ignored.
 */
package be.belmetor.primetime.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import be.belmetor.primetime.provider.PrimetimeContract;
import be.belmetor.primetime.service.PrimetimeService;

public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The isConnected call below relies on this extra being present.
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}

		// A change to a disconnected network does nothing; the bookings wait for a later connected
		// broadcast.
		if (networkInfo.isConnected()) {
			retryPendingBookings(context);
		}
	}

	protected void retryPendingBookings(Context context) {
		PrimetimeService.sendBookings(context, PrimetimeContract.Bookings.STATUS_PENDING_OFFLINE);
	}
}
