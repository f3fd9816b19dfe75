/*
 * Builds REST request URLs from the server that PrefsUtils currently reports. Each URL gets
 * /mobiledevices/, forDevice then adds the device id, and forBookings adds /bookings after that.
 */
package be.belmetor.primetime.rest;

import be.belmetor.primetime.PrimetimeApplication;
import be.belmetor.primetime.util.PrefsUtils;

import com.google.api.client.http.GenericUrl;

/**
 * HttpRequest URL builder for primetime REST api.
 *
 */
public class PrimetimeUrl extends GenericUrl {

	/**
	 * The given url is the server base, and /mobiledevices/ is added to its path.
	 */
	public PrimetimeUrl(String url) {
		super(url);
		appendRawPath("/mobiledevices/");
	}

	public static PrimetimeUrl forDevice() {
		PrimetimeUrl url = new PrimetimeUrl(PrefsUtils.getCurrentServer());
		url.appendRawPath(PrimetimeApplication.getUniqueId());
		return url;
	}

	/**
	 * The result has the form server/mobiledevices/id/bookings.
	 */
	public static PrimetimeUrl forBookings() {
		PrimetimeUrl url = forDevice();
		url.appendRawPath("/bookings");
		return url;
	}
}
