/*
 * Gives every screen three things. An indeterminate progress indicator is requested during
 * creation and hidden after it. An Up button leads to the home screen unless a subclass turns it
 * off. The screen is registered on the shared bus only between onResume and onPause, so its
 * @Subscribe methods get events only while it is in the foreground. Subclasses override
 * isUpEnabled and may override goHome.
 */
package be.belmetor.primetime.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import be.belmetor.primetime.otto.BusProvider;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of the app's screens: an indeterminate progress indicator, hidden at start, Up to the home
 * screen unless {@link #isUpEnabled()} says otherwise, and bus events while resumed.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate sets up the window.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Read during super's creation chain, so an override must not depend on fields the
        // subclass sets later in its own onCreate.
        if (isUpEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the indicator starts hidden whatever that
        // onCreate did.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Subclasses return false to leave the action bar without the Up affordance.
     */
    protected boolean isUpEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events posted while the screen is paused are not delivered to it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each register must be matched here, or the bus keeps a reference to a dead activity.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void goHome() {
        Intent i = new Intent(this, HomeActivity.class);
        // When HomeActivity is already in the task, the activities above it are finished instead
        // of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
