/*
 * Hosts the main screen once a server is configured, and sends the user to LoginActivity when no
 * server, employee or device profile is stored or the server reports the device as unknown. When a
 * device profile is already stored, onCreate shows HomeFragment at once; otherwise it shows a
 * loading view and asks PrimetimeService for the profile. The answer comes back as a
 * DeviceProfileLoadedEvent, and onDeviceProfileLoaded saves it and derives a language code from
 * it. It then either shows the fragment or restarts the activity under the new language. The
 * remaining handlers show server errors as alerts and show a success dialog when a booking is
 * accepted.
 */
package be.belmetor.primetime.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import be.belmetor.primetime.R;
import be.belmetor.primetime.otto.BookingAcceptedEvent;
import be.belmetor.primetime.otto.DeviceProfileLoadedEvent;
import be.belmetor.primetime.otto.ServerErrorEvent;
import be.belmetor.primetime.otto.UnknownDeviceEvent;
import be.belmetor.primetime.rest.model.DeviceProfile;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.service.PrimetimeService;
import be.belmetor.primetime.ui.fragments.HomeFragment;
import be.belmetor.primetime.util.FragmentUtils;
import be.belmetor.primetime.util.NetworkUtils;
import be.belmetor.primetime.util.PrefsUtils;

import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class HomeActivity extends BaseActivity {

    /**
     * Bundle key under which onBookingAccepted passes the booking text to onPrepareDialog.
     */
    private static final String KEY_MESSAGE = "message";
    /**
     * Identifier of the managed dialog, shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_AFTER_BOOKING = 9531;

    /**
     * Set only on the configured path of onCreate; hidden again once the first profile arrives.
     */
    View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!PrefsUtils.isServerConfigured()) {
            // Show Login screen
            LoginActivity.start(this);
            finish();
        } else {

            setContentView(R.layout.activity_home);

            mLoadingView = findViewById(R.id.home_loading);

            // Without a stored profile the screen stays on the loading view until
            // onDeviceProfileLoaded adds the fragment.
            DeviceProfile deviceProfile = PrefsUtils.getDeviceProfile();
            if(deviceProfile == null) {
                // Try to retrieve the device profile
                mLoadingView.setVisibility(View.VISIBLE);
                PrimetimeService.loadDeviceProfile(this);
            } else {
                // Display the device fragment
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.home_content);
                // After a recreation the fragment manager already holds the restored fragment, so
                // a new one is added only when the container is empty, avoiding a duplicate.
                if(f == null) {
                    f = new HomeFragment();
                    // The fragment receives the launching intent's data as its arguments.
                    f.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
                    getSupportFragmentManager().beginTransaction().replace(R.id.home_content, f).commit();
                }
            }
        }

    }

    @Override
    protected boolean isUpEnabled() {
        // This is the root screen, so it reports that up navigation is not offered.
        return false;
    }

    public static void start(Context c) {
        c.startActivity(new Intent(c, HomeActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeviceProfile deviceProfile = PrefsUtils.getDeviceProfile();
        Employee employee = PrefsUtils.getEmployee();
        // With neither an employee nor a device profile stored, there is nothing to show, so the
        // user must log in again.
        if(employee == null && deviceProfile == null) {
            // No deviceProfile and no Employee => LoginActivity
            LoginActivity.start(this);
            finish();
        }

        // Reloads the stored profile on each resume while online; if the server's copy equals the
        // stored one, onDeviceProfileLoaded does nothing.
        if(deviceProfile != null && NetworkUtils.isConnectedToNetwork(this)) {
            // Make sure deviceProfile is up-to-date
            PrimetimeService.loadDeviceProfile(this);
        }
    }

    @Subscribe
    public void onDeviceProfileLoaded(DeviceProfileLoadedEvent event) {
        DeviceProfile oldProfile = PrefsUtils.getDeviceProfile();
        DeviceProfile newProfile = event.getProfile();

        // An equal profile changes nothing, so repeated refreshes cost no restart.
        if(oldProfile == null || !oldProfile.equals(newProfile)) {
            // deviceProfile is new/updated => check language

            PrefsUtils.setDeviceProfile(newProfile);

            // Values other than 1, 2 and 3, including 0, keep "en"; for example language 2 yields
            // "fr".
            String language = "en";

            switch(newProfile.language) {
                case 1:
                    language = "nl";
                    break;
                case 2:
                    language = "fr";
                    break;
                case 3:
                    language = "de";
                    break;
            }

            // Example: with no earlier profile, language 2 and stored language "fr", the fragment
            // is shown in place; with stored language "en", the code saves "fr" and restarts
            // instead.
            if(oldProfile == null && language.equals(PrefsUtils.getLanguage())) {
                // First time we open this app => display fragment
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.home_content);
                if(f == null) {
                    f = new HomeFragment();
                    f.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
                    getSupportFragmentManager().beginTransaction().replace(R.id.home_content, f).commit();
                }
                findViewById(R.id.home_loading).setVisibility(View.GONE);
            } else {
                // Something changed => restart activity
                PrefsUtils.setLanguage(language);
                // Reached also when an existing profile changes while its language stays the same,
                // so every profile update recreates the screen.
                start(this);
                finish();
            }
        }
    }

    @Subscribe
    public void onUnknownDevice(UnknownDeviceEvent event) {
        // Unknown device => back to the Login screen
        LoginActivity.start(this);
        finish();
    }

    @Subscribe
    public void onServerError(ServerErrorEvent event) {
        // Stops any progress indicator left running by the failed request.
        setSupportProgressBarIndeterminateVisibility(false);
        // The server's own reason is shown when the event carries an error, otherwise a generic
        // server error text.
        if(event.getError() != null) {
            Crouton.makeText(this, event.getError().reason, Style.ALERT).show();
        } else {
            Crouton.makeText(this, R.string.error_server, Style.ALERT).show();
        }
    }

    @Subscribe
    public void onBookingAccepted(BookingAcceptedEvent event) {
        // The text travels in a Bundle because onCreateDialog builds the dialog once, and
        // onPrepareDialog fills in the message on each showing.
        Bundle b = new Bundle();
        b.putString(KEY_MESSAGE, event.getText());
        showDialog(DIALOG_AFTER_BOOKING, b);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_AFTER_BOOKING:
                // Without arguments the dialog keeps whatever message it showed before.
                if(args != null) {
                    ((AlertDialog) dialog).setMessage(args.getString(KEY_MESSAGE));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_AFTER_BOOKING:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // An empty message is set at build time so the dialog has a message area that
                // onPrepareDialog can fill later.
                builder.setMessage("")
                        .setTitle(R.string.success);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                    }
                });
                // Create the AlertDialog object and return it
                dialog = builder.create();
                break;
            default:
                // Any other identifier is left to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

}
