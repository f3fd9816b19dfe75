/*
 * The login screen. It adds LoginFragment on a fresh start. While resumed, it receives
 * UserRegisteredEvent from the bus, stores the employee and hands over to HomeActivity.
 */
package be.belmetor.primetime.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.belmetor.primetime.otto.UserRegisteredEvent;
import be.belmetor.primetime.ui.fragments.LoginFragment;
import be.belmetor.primetime.util.PrefsUtils;

import com.squareup.otto.Subscribe;

/**
 * Login screen: shows the LoginFragment and, once the user is registered, stores the employee and
 * opens the home screen.
 */
public class LoginActivity extends BaseActivity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its retained fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginFragment()).commit();
        }
    }

    @Override
    protected boolean isUpEnabled() {
        // No Up button here, so BaseActivity leaves the action bar plain.
        return false;
    }

    /**
     * Delivered only while this activity is resumed, because BaseActivity registers it then.
     */
    @Subscribe
    public void onUserRegistered(UserRegisteredEvent event) {
        // Saved before HomeActivity starts, so the home screen can read the employee.
        PrefsUtils.setEmployee(event.getEmployee());
        HomeActivity.start(this);
        // Finished so that Back from the home screen does not return to login.
        finish();
    }
}
