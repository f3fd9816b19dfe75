package be.belmetor.primetime.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import be.belmetor.primetime.PrimetimeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeWithoutServerOpensLogin() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PrimetimeApplication.class, RuntimeEnvironment.getApplication().getClass());
    }

    @Test
    public void screensStart() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(HistoryActivity.class).setup();
        Robolectric.buildActivity(CaptureActivity.class).setup();
    }
}
