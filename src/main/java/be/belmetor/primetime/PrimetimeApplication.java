/*
 * Initializes PrefsUtils with the application before any activity, service or provider code runs.
 * getUniqueId reads ANDROID_ID through the context that PrefsUtils then holds, so it depends on
 * that initialization having run first.
 */
package be.belmetor.primetime;

import android.app.Application;
import android.provider.Settings;

import be.belmetor.primetime.util.PrefsUtils;

/**
 * Initializes the preferences before any screen starts, and gives the id that identifies this
 * device to the server.
 */
public class PrimetimeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PrefsUtils.initialize(this);
	}

	/**
	 * This device's ANDROID_ID; every server URL carries it.
	 */
	public static String getUniqueId() {
		return Settings.Secure.getString(PrefsUtils.getPrefsContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
