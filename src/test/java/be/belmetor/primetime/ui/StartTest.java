/*
 * Checks where HomeActivity sends the user at start and that every screen can be created. Without
 * servers, or with servers but no employee or profile, home opens LoginActivity. With a registered
 * profile it shows HomeFragment.
 */
package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.PrimetimeApplication;
import be.belmetor.primetime.ui.fragments.HomeFragment;
import be.belmetor.primetime.util.PrefsUtils;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void homeWithoutServerOpensLogin() {
        // The tests run with the app's own Application class.
        assertEquals(PrimetimeApplication.class, mApp.getClass());
        Activity home = start(HomeActivity.class).get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void homeWithoutEmployeeOrProfileOpensLogin() {
        PrefsUtils.setServers(mServerUrl, mServerUrl);
        Activity home = start(HomeActivity.class).get();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void screensStart() {
        registered(PROFILE);
        assertTrue(start(HomeActivity.class).get().getSupportFragmentManager()
                .findFragmentById(be.belmetor.primetime.R.id.home_content) instanceof HomeFragment);
        start(LoginActivity.class);
        start(SettingsActivity.class);
        start(HistoryActivity.class);
        // Smoke checks: each screen only has to start without throwing.
        start(CaptureActivity.class);
    }
}
