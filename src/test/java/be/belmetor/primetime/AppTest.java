/*
 * Base class for tests that run the app under Robolectric. A local HttpServer records each request
 * and answers from mAnswers. start and next drive activities, and serve plays the host's part for
 * service intents. After each test, stopAll closes the activities, serves what is left and stops
 * the server.
 */
package be.belmetor.primetime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.belmetor.primetime.rest.PrimetimeClient;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.service.PrimetimeService;
import be.belmetor.primetime.util.PrefsUtils;

import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as its Android host would: the activities a test starts, the service for each
 * intent that startService recorded, and a Primetime server on 127.0.0.1 whose answers the test
 * sets. The bus and the service's request book keeping are static, so every activity is paused
 * and every recorded request served before the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Installed as ANDROID_ID before each test, and put in place of "<id>" in answer keys.
	 */
	protected static final String DEVICE_ID = "d3v1c3";
	/**
	 * Two function keys: id 0 with buttons 1 and 2, and id 12 with button 7. QR codes must match
	 * PT- followed by digits.
	 */
	protected static final String PROFILE = "<mobileDeviceProfile>"
			+ "<allowedQrCodesPattern>PT-[0-9]+</allowedQrCodesPattern>"
			+ "<bookingOfflineAllowed>true</bookingOfflineAllowed><functionKeys>"
			+ "<functionKey><description>Attendance</description><functionKeyButtons>"
			+ "<functionKeyButton code=\"1\"><label>In</label></functionKeyButton>"
			+ "<functionKeyButton code=\"2\"><label>Out</label></functionKeyButton>"
			+ "</functionKeyButtons><id>0</id></functionKey>"
			+ "<functionKey><description>Meeting</description><functionKeyButtons>"
			+ "<functionKeyButton code=\"7\"><label>Start</label></functionKeyButton>"
			+ "</functionKeyButtons><id>12</id></functionKey>"
			+ "</functionKeys><language>0</language><locationRegistrationMode>0"
			+ "</locationRegistrationMode><qrCodeScan>1</qrCodeScan></mobileDeviceProfile>";

	protected Application mApp;
	protected HttpServer mServer;
	protected String mServerUrl;
	/** "METHOD path" to the status and body of the answer. */
	protected final Map<String, Object[]> mAnswers = new HashMap<String, Object[]>();
	/** "METHOD path body" of each request received. */
	protected final List<String> mRequests = new ArrayList<String>();
	/**
	 * Every controller a test starts, kept so stopAll can close it.
	 */
	private final List<ActivityController<?>> mActivities = new ArrayList<ActivityController<?>>();
	/**
	 * Created on the first served intent and reused for the rest of the test.
	 */
	protected ServiceController<PrimetimeService> mService;

	@Before
	public void startServer() throws IOException {
		mApp = RuntimeEnvironment.getApplication();
		// The app's unique id then reads as DEVICE_ID.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// Port 0 lets the system choose a free port; the real one is read back below.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// getPath leaves out the query string, so answers are keyed on method and path alone.
			String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			mRequests.add(key + " " + new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			// A request with no answer set gets 404 and an empty body.
			Object[] answer = mAnswers.getOrDefault(key, new Object[] {404, ""});
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			// HttpServer takes -1 as "no body", while 0 would mean a chunked body of unknown
			// length.
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			// Closing the stream completes the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopAll() throws InterruptedException {
		for (ActivityController<?> controller : mActivities) {
			// Closing runs pause, so every activity leaves the static bus before the next test.
			controller.close();
		}
		// Requests started during teardown are still served, so none stays pending in the
		// service's static state.
		serve();
		// Crouton's queue is static too; the main looper that would empty it is reset
		Crouton.cancelAllCroutons();
		mServer.stop(0);
	}

	protected void answer(String methodAndPath, int status, String body) {
		// Example: "GET /x/<id>" is stored as "GET /x/d3v1c3".
		mAnswers.put(methodAndPath.replace("<id>", DEVICE_ID), new Object[] {status, body});
	}

	/** A registered device with both servers set and the given profile stored. */
	protected void registered(String profile) {
		// Both servers point at the local test server.
		PrefsUtils.setServers(mServerUrl, mServerUrl);
		PrefsUtils.setEmployee(new Employee());
		// Parsed with the app's own parser, so the stored profile has the same form the app would
		// store.
		PrefsUtils.setDeviceProfile(PrimetimeClient.parseDeviceProfile(profile));
	}

	/** Whether a text view on the activity's window shows this text. */
	protected static boolean shows(Activity activity, String text) {
		View view = findByText(activity, text);
		// isShown is false when the view or any ancestor is not visible.
		return view != null && view.isShown();
	}

	/** The text view (a button too) on the activity's window with this text, or null. */
	protected static View findByText(Activity activity, String text) {
		return findByText(activity.getWindow().getDecorView(), text);
	}

	private static View findByText(View view, String text) {
		// Needs an exact match of the whole text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// Depth first in child order; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		// setup takes the activity through create, start, postCreate and resume, and makes it
		// visible.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		mActivities.add(controller);
		return controller;
	}

	/** Starts the activity that the given one asked for last, as the host would. */
	protected ActivityController<? extends Activity> next(Activity from) throws Exception {
		// Takes the intent off the recorded queue, so each call gets the following one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(
				intent.getComponent().getClassName());
		// Built with the recorded intent, so the new activity sees its data and extras.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent)
				.setup();
		mActivities.add(controller);
		return controller;
	}

	/**
	 * Hands each intent that startService recorded to the service, waits for its worker and
	 * delivers the results on the main looper, until no request is left.
	 */
	protected void serve() throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			// A missing "rid" extra gives -1.
			int requestId = intent.getIntExtra("rid", -1);
			if (mService == null) {
				mService = Robolectric.buildService(PrimetimeService.class, intent).create();
			}
			// The request id is passed as the start id.
			mService.withIntent(intent).startCommand(0, requestId);
			// A 10-second limit keeps a request that never finishes from hanging the test.
			long end = System.currentTimeMillis() + 10000;
			while (PrimetimeService.isRequestPending(requestId) && System.currentTimeMillis() < end) {
				// Runs the main-looper messages the worker posted, which is how a request stops
				// being pending.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		}
		// Delivers anything posted after the last pending check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
