/*
 * Shows the settings screen: the logged-in employee, the internal and external server addresses,
 * and a deregister action guarded by a confirmation dialog. Confirming disables the clicked view,
 * shows the progress indicator and asks PrimetimeService to deregister the user. The outcome
 * arrives on the Otto bus, which the activity listens to only between onResume and onPause.
 * Success clears the stored employee and device profile and closes the screen, and an error
 * re-enables the view and shows an alert.
 */
package be.belmetor.primetime.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import be.belmetor.primetime.R;
import be.belmetor.primetime.otto.BusProvider;
import be.belmetor.primetime.otto.ServerErrorEvent;
import be.belmetor.primetime.otto.UserDeregisteredEvent;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.service.PrimetimeService;
import be.belmetor.primetime.util.PrefsUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SettingsActivity extends SherlockPreferenceActivity {

    /**
     * Identifier of the managed confirmation dialog used by showDialog and onCreateDialog.
     */
    private static final int DIALOG_UNREGISTER_CONFIRMATION = 6217;

    /**
     * These keys must match the preference keys in R.xml.preferences, or findPreference returns
     * null.
     */
    private static final String KEY_ACCOUNT = "settings_account";
    private static final String KEY_SERVER_INTERNAL = "settings_server_internal";
    private static final String KEY_SERVER_EXTERNAL = "settings_server_external";

    /**
     * Remembers the clicked view so it can be disabled while the request runs and re-enabled on
     * error.
     */
    private View mDeregisterView;

    public static void start(Context c) {
        c.startActivity(new Intent(c, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate sets up the window, or the
        // progress indicator is unavailable.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Without a stored employee the account row shows "?" as its title and keeps its default
        // summary.
        Preference accountPref = findPreference(KEY_ACCOUNT);
        Employee employee = PrefsUtils.getEmployee();
        if(employee != null) {
            accountPref.setTitle(employee.employeeCode);
            accountPref.setSummary(employee.firstName + " " + employee.lastName);
        } else {
            accountPref.setTitle("?");
        }

        String server = PrefsUtils.getServerInternal();
        // An empty address leaves the summary defined in the XML resource.
        if(!TextUtils.isEmpty(server)) {
            findPreference(KEY_SERVER_INTERNAL).setSummary(server);
        }

        server = PrefsUtils.getServerExternal();
        if(!TextUtils.isEmpty(server)) {
            findPreference(KEY_SERVER_EXTERNAL).setSummary(server);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The indicator starts hidden and is shown only once deregistration has been confirmed.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while the screen is paused are not delivered to this activity.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button returns to HomeActivity instead of just finishing.
                goHome();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected void goHome() {
        Intent i = new Intent(this, HomeActivity.class);
        // Removes any activities above an existing HomeActivity instead of stacking a new copy on
        // top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void onDeregisterClicked(View v) {
        mDeregisterView = v;
        showDialog(DIALOG_UNREGISTER_CONFIRMATION);
    }

    @Subscribe
    public void onUserDeregistered(UserDeregisteredEvent event) {
        // With both values cleared, HomeActivity's onResume finds neither and opens LoginActivity
        // the next time it resumes.
        PrefsUtils.setEmployee(null);
        PrefsUtils.setDeviceProfile(null);
        finish();
    }

    @Subscribe
    public void onServerError(ServerErrorEvent event) {
        // The error may come from another request before deregistering was clicked
        if(mDeregisterView != null) {
            mDeregisterView.setEnabled(true);
        }
        setSupportProgressBarIndeterminateVisibility(false);
        if(event.getError() != null) {
            Crouton.makeText(this, event.getError().reason, Style.ALERT).show();
        } else {
            Crouton.makeText(this, R.string.error_server, Style.ALERT).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_UNREGISTER_CONFIRMATION:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.settings_deregister_confirmation)
                        .setTitle(R.string.settings_deregister);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button. A dialog restored after recreation has no
                        // clicked view.
                        if(mDeregisterView != null) {
                            mDeregisterView.setEnabled(false);
                        }
                        setSupportProgressBarIndeterminateVisibility(true);
                        // The result returns asynchronously as a UserDeregisteredEvent or a
                        // ServerErrorEvent.
                        PrimetimeService.deregisterUser(SettingsActivity.this);
                    }
                });
                // Cancelling only closes the dialog; the view stays enabled and no request is
                // sent.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                // Create the AlertDialog object and return it
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }



}
