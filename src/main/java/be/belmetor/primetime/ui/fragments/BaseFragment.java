/*
 * Gives fragments two things: a typed reference to their host in onAttach, and the bus
 * registration during onResume to onPause, mirroring BaseActivity.
 */
package be.belmetor.primetime.ui.fragments;

import android.app.Activity;

import be.belmetor.primetime.otto.BusProvider;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's fragments: the hosting activity in mActivity, and bus events while resumed.
 */
public abstract class BaseFragment extends SherlockFragment {

    protected SherlockFragmentActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that is not a SherlockFragmentActivity makes this cast throw
        // ClassCastException.
        mActivity = (SherlockFragmentActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events reach the fragment only while it is
        // resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
