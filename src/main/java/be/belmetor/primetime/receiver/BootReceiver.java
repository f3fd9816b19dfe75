package be.belmetor.primetime.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import be.belmetor.primetime.util.PrefsUtils;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * one minute
	 */
	private static final long FIRST_TRIGGER = 1000 * 60;

	/**
	 * Captures both clocks at the same moment; elapsedRealtime restarts at boot, so the pair is
	 * renewed here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Store the wall clock time together with the time since boot
		PrefsUtils.setReferenceTime(System.currentTimeMillis(), SystemClock.elapsedRealtime());
	}
}
