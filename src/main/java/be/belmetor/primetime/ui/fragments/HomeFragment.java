/*
 * Runs the main booking screen: a ticking clock, a spinner of function keys from the stored device
 * profile, one or two booking buttons labelled by the chosen key, an optional QR scan and a
 * location indicator. A booking press runs the profile's checks and writes a row through the
 * content resolver. It then either asks the service to send pending-online rows or posts a pending
 * message at once. Bus events from the service re-enable the buttons, clear the scanned code and
 * report success or failure. onResume starts the clock and the location lookup, and onPause stops
 * them; mProfile is loaded in onCreateView and read throughout.
 */
package be.belmetor.primetime.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import be.belmetor.primetime.R;
import be.belmetor.primetime.otto.BookingAcceptedEvent;
import be.belmetor.primetime.otto.BusProvider;
import be.belmetor.primetime.otto.OnlineBookingFailedEvent;
import be.belmetor.primetime.otto.OnlineBookingSentEvent;
import be.belmetor.primetime.otto.ServerErrorEvent;
import be.belmetor.primetime.provider.PrimetimeContract;
import be.belmetor.primetime.rest.model.DeviceProfile;
import be.belmetor.primetime.rest.model.FunctionKey;
import be.belmetor.primetime.service.PrimetimeService;
import be.belmetor.primetime.ui.CaptureActivity;
import be.belmetor.primetime.ui.HistoryActivity;
import be.belmetor.primetime.ui.SettingsActivity;
import be.belmetor.primetime.util.LocationDetector;
import be.belmetor.primetime.util.NetworkUtils;
import be.belmetor.primetime.util.PrefsUtils;
import be.belmetor.primetime.util.PrimetimeUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import de.akquinet.android.androlog.Log;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.TimerTask;

public class HomeFragment extends BaseFragment {

    /**
     * How long the buttons stay disabled after a resume when location is optional and no fix has
     * arrived; mEnableButtonsRunnable enables them once it passes.
     */
    private static final long DELAY_ENABLE_BUTTONS = 10000; // 10 seconds

    /**
     * Request code for the QR capture activity, matched in onActivityResult.
     */
    protected static final int REQUEST_QR_CODE = 6532;

    /**
     * Patterns for android.text.format.DateFormat: hours and minutes (e.g. 14:05) for the clock
     * and booking messages, and seconds for the smaller seconds view.
     */
    private static final String FORMAT_TIME = "kk:mm";
    private static final String FORMAT_SECONDS = "ss";

    /**
     * Created with the fragment, so its callbacks run on the thread that built the fragment, where
     * the views can be touched.
     */
    Handler mHandler = new Handler();

    /**
     * Used only as a Runnable on mHandler: each run shows the current time and reschedules itself
     * one second later, so the clock keeps ticking until onPause removes it.
     */
    TimerTask mUpdateTimeTask = new TimerTask() {

        public void run() {

            long now = System.currentTimeMillis();

            mTimeView.setText(DateFormat.format(FORMAT_TIME, now));
            mSecondsView.setText(DateFormat.format(FORMAT_SECONDS, now));

            // postAtTime is measured on the uptime clock, hence SystemClock.uptimeMillis rather
            // than the wall-clock time shown above.
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);

        }

    };

    /**
     * Fallback for profiles where location is optional: if no fix has come within
     * DELAY_ENABLE_BUTTONS, the buttons are enabled anyway. A location result arriving first
     * cancels it.
     */
    private final Runnable mEnableButtonsRunnable = new Runnable() {

        @Override
        public void run() {

            if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_NOT_REQUIRED) {
                updateButtonStatus(true);
            }

        }

    };

    Button mButtonZero;
    Button mButtonOne;
    Button mButtonScan;
    TextView mTimeView;
    TextView mSecondsView;
    ImageView mLocationView;
    Spinner mFunctionKeysView;

    /**
     * Last result from mLocationDetector, or null until one arrives or when the detector reports
     * none; doBooking reads it for the location checks and coordinates.
     */
    private Location mLocation;

    private final LocationDetector mLocationDetector = new LocationDetector();

    private ArrayAdapter<FunctionKey> mFunctionKeysAdapter;

    /**
     * Loaded from preferences in onCreateView; its location mode, scan mode and offline flag
     * choose the branches in this class.
     */
    DeviceProfile mProfile;

    /**
     * Key chosen in the spinner; its button list supplies the labels and codes, indexed 0 or 1 by
     * the two booking buttons.
     */
    FunctionKey mFunctionKey;

    /**
     * Last scanned QR content, or null or empty when none is held. It is cleared after each online
     * send, whether it succeeded or failed, so each such booking needs a fresh scan.
     */
    String mQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, which adds the history and settings
        // actions.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_home, null);

        mButtonZero = (Button) root.findViewById(R.id.home_button_zero);
        mButtonZero.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 0 maps to the first entry of mFunctionKey's button list; the second button
                // passes 1.
                doBooking(0);

            }

        });

        mButtonOne = (Button) root.findViewById(R.id.home_button_one);
        mButtonOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doBooking(1);

            }

        });

        mButtonScan = (Button) root.findViewById(R.id.home_scan);
        mButtonScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no code held, scanning starts directly; otherwise a dialog asks whether to
                // rescan or erase the held code.
                if (TextUtils.isEmpty(mQrCode)) {

                    doScan();

                } else {

                    ConfirmScanDialogFragment confirmScan = new ConfirmScanDialogFragment();
                    // The target lets the dialog call doScan or clear mQrCode on this fragment.
                    confirmScan.setTargetFragment(HomeFragment.this, 0);
                    confirmScan.show(getFragmentManager(), "scan_dialog");

                }

            }

        });

        mTimeView = (TextView) root.findViewById(R.id.home_time_hm);

        mSecondsView = (TextView) root.findViewById(R.id.home_time_s);

        mLocationView = (ImageView) root.findViewById(R.id.home_location);

        mFunctionKeysView = (Spinner) root.findViewById(R.id.home_function_keys);

        mProfile = PrefsUtils.getDeviceProfile();

        // The adapter wraps the same list that onItemSelected indexes by position, so spinner
        // position and list index always match.
        mFunctionKeysAdapter = new ArrayAdapter<FunctionKey>(mActivity,
                android.R.layout.simple_spinner_item, mProfile.functionKeys.functionKeys);

        mFunctionKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mFunctionKeysView.setAdapter(mFunctionKeysAdapter);

        mFunctionKeysView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {

                mFunctionKey = mProfile.functionKeys.functionKeys.get(position);
                // Needed on every change because the number of buttons and their labels differ per
                // key.
                updateButtonLabels();

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }

        });

        // Selecting the first key lets the listener fill mFunctionKey and label the buttons.
        // doBooking and updateButtonLabels dereference mFunctionKey, so it must be set before any
        // booking.
        mFunctionKeysView.setSelection(0);

        return root;

    }

    /**
     * Runs the profile's checks in a fixed order and alerts on the first that fails, writing no
     * booking. Example: offline, time trusted, no mock location and offline booking allowed gives
     * a row with STATUS_PENDING_OFFLINE and an immediate pending message. When connected, the row
     * is marked pending online, the buttons are disabled and the service is asked to send it; the
     * bus handlers below re-enable them.
     */
    private void doBooking(int button) {

        boolean isMockLocation = false;

        if (mLocation != null) {

            // Android 4.3 and later flag each location as mocked; older versions only expose the
            // global allow-mock-locations setting, where "1" means on, so then any fix counts as
            // mocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMockLocation = mLocation.isFromMockProvider();
            } else {
                isMockLocation = "1".equals(Settings.Secure.getString(mActivity.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION));

            }

        }

        // Read once so the time check, the stored status and the send branch all agree.
        final boolean isConnected = NetworkUtils.isConnectedToNetwork(mActivity);

        if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_REQUIRED
                && mLocation == null) {

            Crouton.showText(mActivity, R.string.home_error_location, Style.ALERT);

        } else if (mProfile.qrCodeScan == DeviceProfile.SCAN_REQUIRED
                && TextUtils.isEmpty(mQrCode)) {

            Crouton.showText(mActivity, R.string.home_error_qr, Style.ALERT);

        } else if (isConnected == false && PrimetimeUtils.isTimeTrusted() == false) {

            // Offline, the row's date comes only from the device clock, so the booking is refused
            // unless PrimetimeUtils reports the time as trusted.
            Crouton.showText(mActivity, R.string.home_error_time, Style.ALERT);

        } else if (isMockLocation) {

            Crouton.showText(mActivity, R.string.home_error_mock_locations, Style.ALERT);

        } else if (mProfile.bookingOfflineAllowed == false && isConnected == false) {

            // The generic server error text is reused when offline booking is forbidden and there
            // is no network.
            Crouton.showText(mActivity, R.string.error_server, Style.ALERT);

        } else {

            final ContentValues cv = new ContentValues();
            // One timestamp serves both the row's date and the time in the offline message.
            final long date = System.currentTimeMillis();

            cv.put("date", date);

            if (mLocation != null) {

                cv.put("latitude", mLocation.getLatitude());
                cv.put("longitude", mLocation.getLongitude());
                cv.put("accuracy", mLocation.getAccuracy());
                // Age of the fix in milliseconds at booking time; a fix taken 4000 ms earlier
                // stores 4000.
                cv.put("fix_age",
                        System.currentTimeMillis() - mLocation.getTime());

            }

            // Stored even when null or empty, as a scan is not required by every profile.
            cv.put("qr_code", mQrCode);

            cv.put("function_key", mFunctionKey.id);
            cv.put("function_key_label", mFunctionKey.description);
            // The button index picks which of the key's buttons supplies the code and label.
            cv.put("function_key_button",
                    mFunctionKey.functionKeyButtons.functionKeyButtons.get(button).code);
            cv.put("function_key_button_label",
                    mFunctionKey.functionKeyButtons.functionKeyButtons.get(button).label);

            // The status tells the service which rows to send: pending-online rows now,
            // pending-offline rows later in onResume or after an online send succeeds.
            if (isConnected) {
                cv.put("status", PrimetimeContract.Bookings.STATUS_PENDING_ONLINE);
            } else {
                cv.put("status", PrimetimeContract.Bookings.STATUS_PENDING_OFFLINE);
            }

            mActivity.getContentResolver().insert(PrimetimeContract.Bookings.CONTENT_URI, cv);

            if (isConnected) {

                // Disabling also shows the progress spinner until a bus handler reports the
                // outcome.
                updateButtonStatus(false);
                PrimetimeService.sendBookings(mActivity, PrimetimeContract.Bookings.STATUS_PENDING_ONLINE);

            } else {

                String offlineMsg = mFunctionKey.functionKeyButtons.functionKeyButtons.get(button).label;

                // Key id 0 leaves the key out of the message: label "In" with key 3 "Office" reads
                // "In, Office", while key 0 reads just "In".
                if (mFunctionKey.id != 0) {
                    offlineMsg += ", " + mFunctionKey.description;
                }

                // Posted on the bus for BookingAcceptedEvent subscribers; the text carries the
                // label and the booking time.
                BusProvider.getInstance().post(
                        new BookingAcceptedEvent(
                                getString(R.string.home_pending, offlineMsg,
                                        DateFormat.format(FORMAT_TIME, date))));

            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_home, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true; all others go to the superclass.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_history:
                HistoryActivity.start(mActivity);
                break;

            case R.id.action_settings:
                SettingsActivity.start(mActivity);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;

    }

    @Override
    public void onPause() {

        super.onPause();

        // The detector is started in onResume only when location is not disabled, so only then is
        // there a request to cancel.
        if (mProfile.locationRegistrationMode != DeviceProfile.LOCATION_DISABLED) {
            mLocationDetector.cancelGetLocation();
        }

        // Stops the clock; onResume restarts it.
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_NOT_REQUIRED) {
            // The fallback is posted only for optional location, so it is removed only in that
            // mode.
            mHandler.removeCallbacks(mEnableButtonsRunnable);
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Starts the clock at once; from then on it reschedules itself every second.
        mHandler.postDelayed(mUpdateTimeTask, 0);

        if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_DISABLED) {

            // With location disabled there is nothing to wait for, so the buttons are enabled and
            // the indicator is hidden.
            updateButtonStatus(true);
            mLocationView.setVisibility(View.GONE);

        } else {
            mLocationDetector.getLocation(mActivity, mLocationResult);
        }

        // Optional location: the buttons stay disabled until a result arrives or
        // DELAY_ENABLE_BUTTONS passes. A fix kept from an earlier resume skips the wait.
        if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_NOT_REQUIRED
                && mLocation == null) {

            updateButtonStatus(false);
            mHandler.postDelayed(mEnableButtonsRunnable, DELAY_ENABLE_BUTTONS);

        }

        // The reference pair of wall-clock time and elapsed realtime is saved when none exists yet
        // or when the current time counts as trusted.
        if (PrefsUtils.getReferenceTime() == 0 || PrimetimeUtils.isTimeTrusted()) {
            PrefsUtils.setReferenceTime(System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }

        final boolean isConnected = NetworkUtils.isConnectedToNetwork(mActivity);

        // Queued offline bookings are flushed each time the screen resumes with network.
        if (mProfile != null && mProfile.bookingOfflineAllowed && isConnected) {
            PrimetimeService.sendBookings(mActivity,
                    PrimetimeContract.Bookings.STATUS_PENDING_OFFLINE);
        }

    }

    /**
     * Views are updated through runOnUiThread, so this callback may come from any thread. A null
     * location shows the red indicator.
     */
    private final LocationDetector.LocationResult mLocationResult = new LocationDetector.LocationResult() {

        @Override
        public void gotLocation(final Location location) {

            mLocation = location;

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mLocationView.setImageResource(location != null ? R.drawable.ic_location_green
                            : R.drawable.ic_location_red);

                    // With optional location, any result, even a null one, enables the buttons at
                    // once and cancels the fallback timer.
                    if (mProfile.locationRegistrationMode == DeviceProfile.LOCATION_NOT_REQUIRED) {
                        updateButtonStatus(true);
                        mHandler.removeCallbacks(mEnableButtonsRunnable);
                    }

                }

            });

        }

    };

    /**
     * Refreshes the scan button and booking labels from mProfile, mQrCode and mFunctionKey, whose
     * key must have at least one button. The tick icon marks a held code, and 0 means no drawable.
     * A key with one button hides the second booking button.
     */
    private void updateButtonLabels() {

        mButtonScan.setVisibility(mProfile.qrCodeScan == DeviceProfile.SCAN_NOT_ALLOWED ? View.GONE
                : View.VISIBLE);

        mButtonScan.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mQrCode) ? 0
                : R.drawable.ic_action_tick_dark, 0, 0, 0);

        mButtonZero.setText(mFunctionKey.functionKeyButtons.functionKeyButtons.get(0).label);

        if (mFunctionKey.functionKeyButtons.functionKeyButtons.size() > 1) {
            mButtonOne.setText(mFunctionKey.functionKeyButtons.functionKeyButtons.get(1).label);
            mButtonOne.setVisibility(View.VISIBLE);
        } else {
            mButtonOne.setVisibility(View.GONE);
        }

    }

    private void updateButtonStatus(boolean enabled) {

        mButtonZero.setEnabled(enabled);
        mButtonOne.setEnabled(enabled);
        mButtonScan.setEnabled(enabled);

        // The progress spinner is shown exactly while the buttons are disabled.
        mActivity.setSupportProgressBarIndeterminateVisibility(!enabled);

    }

    /**
     * Any server error ends the wait started by an online booking.
     */
    @Subscribe
    public void onServerError(ServerErrorEvent event) {

        updateButtonStatus(true);

    }

    @Subscribe
    public void onOnlineBookingSent(OnlineBookingSentEvent event) {

        // The event's URI names the booking row; its stored label, key and date build the success
        // text, e.g. "In, Office" at 14:05.
        final Cursor c = mActivity.getContentResolver().query(event.getUri(),
                PrimetimeContract.Bookings.Query.PROJECTION, null, null, null);

        if (c != null) {

            c.moveToFirst();

            String msg = c.getString(PrimetimeContract.Bookings.Query.FUNCTION_KEY_BUTTON_LABEL);

            if (c.getInt(PrimetimeContract.Bookings.Query.FUNCTION_KEY) != 0) {

                msg += ", " + c.getString(PrimetimeContract.Bookings.Query.FUNCTION_KEY_LABEL);

            }

            BusProvider.getInstance().post(
                    new BookingAcceptedEvent(
                            getString(R.string.home_success, msg,
                                    DateFormat.format(FORMAT_TIME,
                                            c.getLong(PrimetimeContract.Bookings.Query.DATE)))));

            c.close();

        }

        updateButtonStatus(true);
        // Clears the code so the next booking needs a new scan, then drops the tick icon.
        mQrCode = null;
        updateButtonLabels();

        // A successful send shows the server is reachable, so queued offline rows are sent too.
        if (mProfile.bookingOfflineAllowed) {
            PrimetimeService.sendBookings(mActivity,
                    PrimetimeContract.Bookings.STATUS_PENDING_OFFLINE);
        }

    }

    @Subscribe
    public void onOnlineBookingFailed(OnlineBookingFailedEvent event) {

        final Cursor c = mActivity.getContentResolver().query(event.getUri(),
                PrimetimeContract.Bookings.Query.PROJECTION, null, null, null);

        if (c != null) {

            c.moveToFirst();

            // With offline booking allowed, a failed online send is downgraded: the row becomes
            // pending offline and is reported as pending, to be resent by a later flush.
            if (mProfile.bookingOfflineAllowed) {

                final ContentValues cv = new ContentValues();
                cv.put("status",
                        PrimetimeContract.Bookings.STATUS_PENDING_OFFLINE);
                mActivity.getContentResolver().update(
                        PrimetimeContract.Bookings.buildBookingUri(
                                c.getLong(PrimetimeContract.Bookings.Query._ID)),
                        cv,
                        null,
                        null);

                String msg = c.getString(PrimetimeContract.Bookings.Query.FUNCTION_KEY_BUTTON_LABEL);

                if (c.getInt(PrimetimeContract.Bookings.Query.FUNCTION_KEY) != 0) {

                    msg += ", " + c.getString(PrimetimeContract.Bookings.Query.FUNCTION_KEY_LABEL);

                }

                BusProvider.getInstance().post(
                        new BookingAcceptedEvent(
                                getString(R.string.home_pending, msg,
                                        DateFormat.format(FORMAT_TIME,
                                                c.getLong(PrimetimeContract.Bookings.Query.DATE)))));

            } else {

                // The server's reason is shown when the event carries one, otherwise the generic
                // server error.
                if (event.getError() != null) {
                    Crouton.makeText(mActivity, event.getError().reason, Style.ALERT).show();
                } else {
                    Crouton.makeText(mActivity, R.string.error_server, Style.ALERT).show();
                }

            }

            c.close();

        }

        // Whatever the outcome, the buttons are re-enabled and the held code is cleared.
        updateButtonStatus(true);
        mQrCode = null;
        updateButtonLabels();

    }

    /**
     * The result comes back through onActivityResult under REQUEST_QR_CODE.
     */
    private void doScan() {
        final Intent i = new Intent(mActivity, CaptureActivity.class);
        startActivityForResult(i, REQUEST_QR_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == REQUEST_QR_CODE && resultCode == Activity.RESULT_OK) {

            // The code is stored whatever its value, but the tick icon is refreshed only for a
            // non-empty one.
            mQrCode = data.getStringExtra("SCAN_RESULT");
            Log.d("QR code=" + mQrCode);

            if (!TextUtils.isEmpty(mQrCode)) {
                updateButtonLabels();
            }
        }

    }

    /**
     * Offered when a QR code is already held. The positive button rescans; the negative button
     * erases the code and refreshes the scan icon. It is static so that the fragment manager can
     * recreate it; the home fragment is its target.
     */
    public static class ConfirmScanDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.home_rescan_confirmation)
                    .setPositiveButton(R.string.home_rescan_scan,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog is dismissed first, then the target fragment
                                    // starts the scanner.
                                    dismiss();
                                    ((HomeFragment) getTargetFragment()).doScan();
                                }
                            })
                    .setNegativeButton(R.string.home_rescan_erase,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dismiss();
                                    HomeFragment home = (HomeFragment) getTargetFragment();
                                    home.mQrCode = null;
                                    home.updateButtonLabels();
                                }
                            });

            return builder.create();

        }

    }

}
