/*
 * Runs server operations (device profile, user registration and deregistration, booking upload) as
 * a started service. Static entry points, called on the UI thread, fill a pooled Intent with a
 * fresh request id. They then either start the service or, if an identical request is still
 * pending, recycle the Intent and return the pending id. onStartCommand queues known operations on
 * a ServiceThread. processIntent calls PrimetimeClient and the bookings provider, then posts the
 * outcome to the main-looper handler, where onIntentProcessed clears the pending entry, posts a
 * bus event and recycles the Intent. Once nothing is pending, the service stops itself 5 seconds
 * later.
 */
package be.belmetor.primetime.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;

import be.belmetor.primetime.otto.BusProvider;
import be.belmetor.primetime.otto.DeviceProfileLoadedEvent;
import be.belmetor.primetime.otto.OnlineBookingFailedEvent;
import be.belmetor.primetime.otto.OnlineBookingSentEvent;
import be.belmetor.primetime.otto.ServerErrorEvent;
import be.belmetor.primetime.otto.UnknownDeviceEvent;
import be.belmetor.primetime.otto.UserDeregisteredEvent;
import be.belmetor.primetime.otto.UserRegisteredEvent;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;
import be.belmetor.primetime.rest.PrimetimeClient;
import be.belmetor.primetime.rest.exception.PrimetimeException;
import be.belmetor.primetime.rest.exception.UnknownDeviceException;
import be.belmetor.primetime.rest.model.DeviceProfile;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.rest.model.EmployeeCredentials;
import be.belmetor.primetime.rest.model.GpsLocation;
import be.belmetor.primetime.rest.model.MobileBookingRequest;
import be.belmetor.primetime.rest.model.MobileBookingRequests;
import be.belmetor.primetime.rest.model.MobileBookingResponse;
import be.belmetor.primetime.rest.model.MobileBookingResponses;
import be.belmetor.primetime.util.PrimetimeUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.xml.XmlNamespaceDictionary;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PrimetimeService extends Service implements
        ServiceThread.IntentProcessor {
    /**
     * Binds the empty namespace alias to the empty URI, for XML that uses no namespaces.
     */
    static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
            .set("", "");

    /**
     * Main-looper handler shared by all service instances; it runs result delivery, finalization
     * and the delayed stop on the main thread.
     */
    private static Handler sHandler;

    /**
     * Counter behind generateRequestId; it starts at 0 and is incremented before it is returned,
     * so the ids issued are 1, then 2, and so on.
     */
    private static Integer sLastRequestId = new Integer(0);
    /**
     * Maps request id to Intent for every request that has been started but not yet finalized. It
     * is a plain HashMap: entries are added in startCommand and removed in finalizeRequest, both
     * on the main thread, and only an empty map lets the service stop.
     */
    private static final Map<Integer, Intent> sPendingIntents = new HashMap<Integer, Intent>();
    /**
     * Capacity hint of 8; the pool starts empty and creates Intents on demand.
     */
    private static final IntentPool sIntentPool = new IntentPool(8);

    /**
     * Extra keys stored in each request Intent; getPendingRequestId compares every one of them
     * except REQUEST_ID to detect duplicates.
     */
    private interface Parameters {
        String REQUEST_ID = "rid";
        String OPERATION = "op";
        String USERID = "userid";
        String PASSWORD = "password";
        String STATUS = "status";
    }

    /**
     * Operation codes carried in the OPERATION extra; any other value, including -1 for a missing
     * extra, is logged in onStartCommand and rejected in processIntent.
     */
    private interface Operations {
        int LOAD_DEVICE_PROFILE = 1;
        int REGISTER_USER = 2;
        int DEREGISTER_USER = 3;
        int SEND_BOOKINGS = 4;
    }

    /**
     * Each entry point returns a request id, possibly that of an identical request still pending;
     * the outcome arrives later as a bus event.
     */
    public static int loadDeviceProfile(Context context) {
        Intent intent = sIntentPool.get(context, PrimetimeService.class);
        intent.putExtra(Parameters.OPERATION, Operations.LOAD_DEVICE_PROFILE);

        return startCommand(context, intent);
    }

    /**
     * userid and password travel as extras, so two calls with the same pair while the first is
     * pending collapse into one request.
     */
    public static int registerUser(Context context, String userid,
            String password) {
        Intent intent = sIntentPool.get(context, PrimetimeService.class);
        intent.putExtra(Parameters.OPERATION, Operations.REGISTER_USER);
        intent.putExtra(Parameters.USERID, userid);
        intent.putExtra(Parameters.PASSWORD, password);

        return startCommand(context, intent);
    }

    /**
     * Carries only the operation, so repeated calls while one is pending all receive that
     * request's id.
     */
    public static int deregisterUser(Context context) {
        Intent intent = sIntentPool.get(context, PrimetimeService.class);
        intent.putExtra(Parameters.OPERATION, Operations.DEREGISTER_USER);

        return startCommand(context, intent);
    }

    /**
     * The status extra selects which stored bookings are uploaded; calls with different statuses
     * are separate requests, while calls with the same status merge while one is pending.
     */
    public static int sendBookings(Context context, int status) {
        Intent intent = sIntentPool.get(context, PrimetimeService.class);
        intent.putExtra(Parameters.OPERATION, Operations.SEND_BOOKINGS);
        intent.putExtra(Parameters.STATUS, status);

        return startCommand(context, intent);
    }

    private static int startCommand(Context context, Intent intent) {
        // We force all operations to be started on the UI thread
        // Further management will be delegated to other threads
        // This guarantees correct intent book keeping
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException(
                    "startCommand must be called on the UI thread");
        }

        // The id is added before the duplicate search so both Intents hold the same number of
        // extras; getPendingRequestId compares extra counts and ignores the id's value.
        int requestId = generateRequestId();
        intent.putExtra(Parameters.REQUEST_ID, requestId);

        // If there is already an identical operation pending, we don't need to
        // schedule another one
        Integer pendingRequestId = getPendingRequestId(intent);
        // Duplicate found: this Intent is never started, so it goes straight back to the pool and
        // the caller gets the pending id. Example: two loadDeviceProfile calls in a row generate
        // ids 1 and 2, but both return 1.
        if (pendingRequestId != null) {
            sIntentPool.put(intent);
            requestId = pendingRequestId;
        } else {
            // Recorded before startService, so a further call during the same main-thread pass
            // already sees this request as pending.
            sPendingIntents.put(requestId, intent);
            context.startService(intent);
        }
        return requestId;
    }

    /**
     * Increments and returns the shared counter; ids only grow, and an id generated for a merged
     * duplicate is never reused.
     */
    public static int generateRequestId() {
        synchronized (sLastRequestId) {
            sLastRequestId++;
            return sLastRequestId;
        }
    }

    /**
     * Linear scan of the pending Intents for one whose extras match the new Intent's key for key,
     * skipping REQUEST_ID. It returns that Intent's request id, or null when none matches, which
     * includes the case of an empty map.
     */
    private static Integer getPendingRequestId(Intent intent) {
        boolean isIntentPending = false;
        Bundle extras = intent.getExtras();
        Iterator<Intent> intentIt = sPendingIntents.values().iterator();
        while (!isIntentPending && intentIt.hasNext()) {
            Intent pi = intentIt.next();
            Bundle piExtras = pi.getExtras();
            // Equal counts, plus every pending key being present with an equal value, means the
            // key sets match exactly, because both Intents hold REQUEST_ID.
            if (extras.size() == piExtras.size()) {
                isIntentPending = true;
                Iterator<String> extrasIt = piExtras.keySet().iterator();
                while (isIntentPending && extrasIt.hasNext()) {
                    String key = extrasIt.next();
                    if (!Parameters.REQUEST_ID.equals(key)) {
                        if (!extras.containsKey(key)) {
                            isIntentPending = false;
                        } else {
                            Object value = extras.get(key);
                            Object piValue = piExtras.get(key);
                            // Values are compared with equals, with null matching only null; two
                            // sendBookings calls with different status values differ here.
                            if (value == null ? piValue != null : !value
                                    .equals(piValue)) {
                                isIntentPending = false;
                            }
                        }
                    }
                }
                if (isIntentPending) {
                    Log.d("Operation was pending: "
                            + pi.getIntExtra(Parameters.OPERATION, -1));
                    // Stops at the first match; -1 would come back only for an Intent without a
                    // REQUEST_ID, and startCommand stores none of those.
                    return pi.getIntExtra(Parameters.REQUEST_ID, -1);
                }
            }
        }
        return null;
    }

    /**
     * True from the moment an entry point returns the id until finalizeRequest removes it on the
     * main thread.
     */
    public static boolean isRequestPending(int requestId) {
        return sPendingIntents.containsKey(requestId);
    }

    /**
     * HTTP transport chosen by the library for the running Android version; its request factory
     * feeds PrimetimeClient.
     */
    private final HttpTransport mTransport = AndroidHttp
            .newCompatibleTransport();
    private PrimetimeClient mPrimetimeClient;

    /**
     * Stops the service only if nothing is pending when it runs, because a new request may arrive
     * during the 5-second delay set in finalizeRequest.
     */
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (sPendingIntents.size() == 0) {
                Log.d("Stop runnable: Stopping service");
                stopSelf();
            }
        }
    };

    /**
     * Worker that receives Intents from onStartCommand; it is created and started in onCreate, and
     * quit and cleared in onDestroy.
     */
    private ServiceThread mApiThread;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created only once, because the handler is static and bound to the main looper, so later
        // service instances reuse it.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }

        // The initializer below runs for each request the client builds; it reads
        // mPrimetimeClient, so it must not be invoked until this assignment has completed.
        mPrimetimeClient = new PrimetimeClient(mTransport.createRequestFactory(
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request)
                            throws IOException {
                        mPrimetimeClient.initializeParser(request);

                        // Installed on every request, but leaves the request unchanged before it
                        // executes.
                        request.setInterceptor(new HttpExecuteInterceptor() {
                            @Override
                            public void intercept(HttpRequest request)
                                    throws IOException {
                            }
                        });
                        // Returning false reports the failed response as unhandled, so the library
                        // makes no retry for it.
                        request.setUnsuccessfulResponseHandler(new HttpUnsuccessfulResponseHandler() {
                            @Override
                            public boolean handleResponse(
                                    HttpRequest request,
                                    HttpResponse response,
                                    boolean retrySupported)
                                    throws IOException {
                                return false;
                            }
                        });
                    }
                }));

        // Given the main-looper handler and this service, and started at once so onStartCommand
        // can queue work.
        mApiThread = new ServiceThread("NorioServiceThread", sHandler, this);
        mApiThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents started through the static entry points always carry one of the four known
        // operations; anything else is only logged here.
        int op = intent.getIntExtra(Parameters.OPERATION, -1);
        switch (op) {
        case Operations.LOAD_DEVICE_PROFILE:
        case Operations.REGISTER_USER:
        case Operations.DEREGISTER_USER:
        case Operations.SEND_BOOKINGS:
            mApiThread.put(intent);
            break;
        default:
            Log.e("No thread assigned: " + op);
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApiThread != null) {
            mApiThread.quit();
            mApiThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    /**
     * Performs one queued operation and reports it through completeRequest with finalize set to
     * true, both on success and after any exception, so the outcome is handled on the main thread.
     * uri lives outside the try so the catch block can report which online booking failed.
     */
    public void processIntent(Intent intent) {
        int op = intent.getIntExtra(Parameters.OPERATION, -1);
        Uri uri = null;
        Cursor cursor = null;
        try {
            switch (op) {
            case Operations.LOAD_DEVICE_PROFILE:
                Log.d("LOAD_DEVICE_PROFILE");
                DeviceProfile profile = mPrimetimeClient.loadMobileDeviceProfile();
                completeRequest(intent, null, profile, true);
                break;
            case Operations.REGISTER_USER:
                Log.d("REGISTER_USER");
                EmployeeCredentials credentials = new EmployeeCredentials();
                credentials.userName = intent.getStringExtra(Parameters.USERID);
                credentials.password = intent
                        .getStringExtra(Parameters.PASSWORD);
                Employee employee = mPrimetimeClient.registerUser(credentials);
                completeRequest(intent, null, employee, true);
                break;
            case Operations.DEREGISTER_USER:
                Log.d("DEREGISTER_USER");
                // Local bookings are deleted only after the server deregistration returns; if that
                // call throws, they are kept.
                mPrimetimeClient.deregisterUser();
                getContentResolver().delete(Bookings.CONTENT_URI, null, null);
                completeRequest(intent, null, null, true);
                break;
            case Operations.SEND_BOOKINGS:
                Log.d("SEND_BOOKINGS");
                int status = intent.getIntExtra(Parameters.STATUS,
                        Bookings.STATUS_PENDING_OFFLINE);
                // Bookings with the requested status, oldest first; this order fixes each
                // booking's position in the batch.
                cursor = getContentResolver().query(
                        Bookings.CONTENT_URI, Bookings.Query.PROJECTION,
                        "status=?",
                        new String[] { Integer.toString(status) }, "date ASC");
                Uri onlineBookingUri = null;
                if (cursor != null) {
                    MobileBookingRequests requests = new MobileBookingRequests();
                    requests.mobileBookingRequests = new ArrayList<MobileBookingRequest>();

                    while (cursor.moveToNext()) {
                        MobileBookingRequest request = new MobileBookingRequest();
                        // Offline bookings send their stored date as the timestamp; other statuses
                        // leave it null and record their row URI instead.
                        if (status == Bookings.STATUS_PENDING_OFFLINE) {
                            long date = cursor.getLong(Bookings.Query.DATE);
                            Time t = new Time();
                            t.set(date);
                            request.timestamp = t
                                    .format(PrimetimeUtils.DATETIME_FORMAT);
                        } else {
                            onlineBookingUri = Bookings.buildBookingUri(cursor
                                    .getLong(Bookings.Query._ID));
                            // Also kept in uri so the catch block can name the booking; when there
                            // are several rows, the last one wins.
                            uri = onlineBookingUri;
                        }
                        double lat = cursor
                                .getDouble(Bookings.Query.LATITUDE);
                        // A latitude of exactly 0 is read as no fix, so no gpsLocation is sent.
                        if (lat != 0) {
                            request.gpsLocation = new GpsLocation();
                            request.gpsLocation.latitude = lat;
                            request.gpsLocation.longitude = cursor
                                    .getDouble(Bookings.Query.LONGITUDE);
                            request.gpsLocation.accuracy = cursor
                                    .getDouble(Bookings.Query.ACCURACY);
                            request.gpsLocation.fixAgeMillis = cursor
                                    .getLong(Bookings.Query.FIX_AGE);
                        }
                        request.qrCode = cursor
                                .getString(Bookings.Query.QR_CODE);
                        request.functionKeyId = cursor
                                .getInt(Bookings.Query.FUNCTION_KEY);
                        request.functionKeyButtonCode = cursor
                                .getInt(Bookings.Query.FUNCTION_KEY_BUTTON);

                        requests.mobileBookingRequests.add(request);
                    }
                    // An empty batch makes no server call; the request still completes, with a
                    // null URI.
                    if (requests.mobileBookingRequests.size() > 0) {
                        MobileBookingResponses responses = mPrimetimeClient
                                .sendBookings(requests);

                        // Responses are matched to rows by index: response i updates the i-th
                        // booking in date order, so the server must answer in request order.
                        for (int i = 0; i < responses.mobileBookingResponses
                                .size(); i++) {
                            cursor.moveToPosition(i);
                            ContentValues cv = new ContentValues();
                            MobileBookingResponse response = responses.mobileBookingResponses
                                    .get(i);
                            // Success marks the row as sent and, when the server returns a
                            // registration time, replaces the stored date with it.
                            if (response.succeeded) {
                                cv.put("status",
                                        Bookings.STATUS_SENT);
                                if (!TextUtils
                                        .isEmpty(response.registrationTimestamp)) {
                                    Time t = new Time();
                                    // Parsed as an RFC 3339 string; toMillis(true) ignores the
                                    // daylight-saving flag during conversion.
                                    t.parse3339(response.registrationTimestamp);
                                    cv.put("date", t.toMillis(true));
                                }
                            } else {
                                // A rejected booking, online or offline, is set back to
                                // offline-pending for a later upload.
                                cv.put("status",
                                        Bookings.STATUS_PENDING_OFFLINE);
                            }
                            getContentResolver()
                                    .update(Bookings.buildBookingUri(cursor
                                            .getLong(Bookings.Query._ID)),
                                            cv, null, null);
                        }
                    }
                    // Closed here on the normal path; the catch block closes it when an exception
                    // skips this line.
                    cursor.close();
                }
                // For offline status onlineBookingUri is null; for online status it is the last
                // booking's URI, passed on to OnlineBookingSentEvent.
                completeRequest(intent, null, onlineBookingUri, true);
                break;
            default:
                throw new IllegalArgumentException("Unhandled operation: " + op);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closes a cursor left open when the upload failed after the query.
            if (cursor != null) {
                cursor.close();
            }
            // Failure path: onIntentProcessed picks the bus event by exception type; uri is null
            // except during an online booking upload.
            completeRequest(intent, ex, uri, true);
        }
    }

    /**
     * Posts to the main-looper handler, so pending-request bookkeeping and bus events happen on
     * the main thread, the same thread startCommand requires.
     */
    private void completeRequest(final Intent intent, final Exception exception,
            final Object result, final boolean finalize) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onIntentProcessed(intent, result, exception, finalize);
            }
        });
    }

    /**
     * Variant that only finalizes and recycles the Intent, posting no bus event.
     */
    private void completeRequest(final Intent intent) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                finalizeRequest(intent);
                sIntentPool.put(intent);
            }
        });
    }

    /**
     * Runs on the main thread through completeRequest. For each operation it first finalizes, then
     * posts one event chosen by outcome: the success event, UnknownDeviceEvent, a ServerErrorEvent
     * carrying the PrimetimeException's ErrorMessage, or a ServerErrorEvent without one for any
     * other exception.
     */
    public void onIntentProcessed(Intent intent, Object result, Exception ex,
            boolean finalize) {
        int op = intent.getIntExtra(Parameters.OPERATION, -1);
        switch (op) {
        case Operations.LOAD_DEVICE_PROFILE:
            if (finalize) {
                finalizeRequest(intent);
            }
            if (ex == null) {
                BusProvider.getInstance().post(
                        new DeviceProfileLoadedEvent((DeviceProfile) result));
            } else if (ex instanceof UnknownDeviceException) {
                BusProvider.getInstance().post(new UnknownDeviceEvent());
            } else if (ex instanceof PrimetimeException) {
                PrimetimeException pex = (PrimetimeException) ex;
                BusProvider.getInstance().post(
                        new ServerErrorEvent(pex.getError()));
            } else {
                BusProvider.getInstance().post(new ServerErrorEvent());
            }
            break;
        case Operations.REGISTER_USER:
            if (finalize) {
                finalizeRequest(intent);
            }
            if (ex == null) {
                BusProvider.getInstance().post(
                        new UserRegisteredEvent((Employee) result));
            } else if (ex instanceof UnknownDeviceException) {
                BusProvider.getInstance().post(new UnknownDeviceEvent());
            } else if (ex instanceof PrimetimeException) {
                PrimetimeException pex = (PrimetimeException) ex;
                BusProvider.getInstance().post(
                        new ServerErrorEvent(pex.getError()));
            } else {
                BusProvider.getInstance().post(new ServerErrorEvent());
            }
            break;
        case Operations.DEREGISTER_USER:
            if (finalize) {
                finalizeRequest(intent);
            }
            if (ex == null) {
                BusProvider.getInstance().post(new UserDeregisteredEvent());
            } else if (ex instanceof UnknownDeviceException) {
                BusProvider.getInstance().post(new UnknownDeviceEvent());
            } else if (ex instanceof PrimetimeException) {
                PrimetimeException pex = (PrimetimeException) ex;
                BusProvider.getInstance().post(
                        new ServerErrorEvent(pex.getError()));
            } else {
                BusProvider.getInstance().post(new ServerErrorEvent());
            }
            break;
        case Operations.SEND_BOOKINGS:
            if (finalize) {
                finalizeRequest(intent);
            }
            int status = intent.getIntExtra(Parameters.STATUS,
                    Bookings.STATUS_PENDING_OFFLINE);
            // Only online uploads report on the bus, and offline uploads finish silently whatever
            // the outcome; a PrimetimeException gives OnlineBookingFailedEvent its ErrorMessage,
            // while other failures pass null.
            if (status == Bookings.STATUS_PENDING_ONLINE) {
                if (ex == null) {
                    BusProvider.getInstance().post(
                            new OnlineBookingSentEvent((Uri) result));
                } else if (ex instanceof UnknownDeviceException) {
                    BusProvider.getInstance().post(new UnknownDeviceEvent());
                } else if (ex instanceof PrimetimeException) {
                    PrimetimeException pex = (PrimetimeException) ex;
                    BusProvider.getInstance().post(
                            new OnlineBookingFailedEvent((Uri) result, pex
                                    .getError()));
                } else {
                    BusProvider.getInstance().post(
                            new OnlineBookingFailedEvent((Uri) result, null));
                }
            }
            break;
        // Unknown operations are still finalized, so they do not keep the service running.
        default:
            if (finalize) {
                finalizeRequest(intent);
            }
        }
        // After this the Intent may be handed out again and cleared, so no reference to it should
        // be kept.
        if (finalize) {
            // Steal the intent object from the thread since it will be
            // reused
            sIntentPool.put(intent);
        }
    }

    /**
     * Removes the finished request; when none remain, it restarts the 5-second stop timer. Calling
     * removeCallbacks first keeps at most one stop pending, so the delay counts from the latest
     * completion.
     */
    private void finalizeRequest(Intent intent) {
        sPendingIntents.remove(intent.getIntExtra(Parameters.REQUEST_ID, -1));
        if (sPendingIntents.size() == 0) {
            sHandler.removeCallbacks(mStopRunnable);
            sHandler.postDelayed(mStopRunnable, 5000);
            Log.d("completeRequest: Stopping service in 5000 ms");
        }
    }

    /**
     * Only logs; no cleanup depends on it.
     */
    public void onServiceThreadEnd() {
        Log.d("On service thread end");
    }
}
