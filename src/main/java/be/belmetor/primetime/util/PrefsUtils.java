/*
 * Keeps app settings in the default SharedPreferences: UI language, internal and external server
 * addresses with a key naming the one in use, a location, an Employee and a DeviceProfile as
 * serialized strings, and a wall-clock/elapsed-time reference pair. Every accessor goes through
 * the Context saved by initialize, so initialize must run before any other method. Writes go
 * through apply, which uses the asynchronous Editor.apply when the platform has it and the
 * synchronous commit otherwise.
 */
package be.belmetor.primetime.util;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import be.belmetor.primetime.rest.PrimetimeClient;
import be.belmetor.primetime.rest.model.DeviceProfile;
import be.belmetor.primetime.rest.model.Employee;

import de.akquinet.android.androlog.Log;

import java.util.Locale;

public class PrefsUtils
{
    private static final String TAG = PrefsUtils.class.getSimpleName();

    private static final String KEY_PREFS_VERSION = "prefs_version";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_CURRENT_SERVER_KEY = "current_server_key";
    public static final String KEY_SERVER_INTERNAL = "server_internal";
    public static final String KEY_SERVER_EXTERNAL = "server_external";
    public static final String KEY_REFERENCE_TIME = "reference_time";
    public static final String KEY_REFERENCE_ELAPSED = "reference_elapsed";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_EMPLOYEE = "employee";
    public static final String KEY_DEVICE_PROFILE = "device_profile";

    public static final String ISO_LANGUAGE_DE = "de";
    public static final String ISO_LANGUAGE_EN = "en";
    public static final String ISO_LANGUAGE_FR = "fr";
    public static final String ISO_LANGUAGE_NL = "nl";

    private static final int PREFS_VERSION = 1;

    private static final int VER_NONE = 0;
    private static final int VER_LAUNCH = 1;

    /**
     * Set only by initialize; setLanguage dereferences it directly and getPrefs passes it on, so
     * nothing here works before initialize.
     */
    private static Context CONTEXT;

    @TargetApi(9)
    public static void apply(final SharedPreferences.Editor editor)
    {

        if (APPLY_AVAILABLE)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }

    }

    /**
     * The static block below must stay after this declaration: field initializers and static
     * blocks run in textual order, so a true set by an earlier block would be reset to false here.
     */
    private static boolean APPLY_AVAILABLE = false;

    static
    {
        try
        {
            // Reflection checks whether Editor.apply exists on this platform;
            // NoSuchMethodException leaves commit as the write path.
            SharedPreferences.Editor.class.getMethod("apply");
            APPLY_AVAILABLE = true;
        }
        catch (NoSuchMethodException e)
        {
            APPLY_AVAILABLE = false;
        }
    }

    private PrefsUtils()
    {
    }

    private static SharedPreferences getPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    }

    /**
     * Reads the saved language, or the device default on first run, and reapplies it so the
     * process locale matches; a missing version becomes VER_LAUNCH, and the version is written
     * back on every call.
     */
    public static void initialize(Application application)
    {

        CONTEXT = application;

        /* Take note of the current preference version */
        String language = getLanguage();

        int prefs_version = getPrefs().getInt(KEY_PREFS_VERSION, VER_NONE);

        switch (prefs_version)
        {
        case VER_NONE:

            prefs_version = VER_LAUNCH;

            break;
        }

        /* Restore application settings */
        PrefsUtils.setLanguage(language);

        /* Store the preference version */
        apply(getPrefs().edit().putInt(KEY_PREFS_VERSION, prefs_version));

    }

    public static Context getPrefsContext()
    {
        return CONTEXT;
    }

    public static String getLanguage()
    {
        return getPrefs().getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(String language)
    {

        // Anything other than nl, fr or de, null included, becomes en; for example a device
        // default of es stores en.
        if (!ISO_LANGUAGE_NL.equals(language) && !ISO_LANGUAGE_FR.equals(language) && !ISO_LANGUAGE_DE.equals(language))
        {
            language = ISO_LANGUAGE_EN;
        }

        Log.d("Setting language to " + language);
        // The region is always BE; both the default Locale and the application resources switch,
        // so later string lookups use the new language.
        Locale locale = new Locale(language, "BE");
        Locale.setDefault(locale);
        Configuration config = CONTEXT.getResources().getConfiguration();
        config.locale = locale;
        CONTEXT.getResources().updateConfiguration(config, null);

        apply(getPrefs().edit().putString(KEY_LANGUAGE, language));

    }

    public static void setLatitude(double lat)
    {
        // Stored as a float, so precision drops to about seven significant digits.
        apply(getPrefs().edit().putFloat(KEY_LATITUDE, (float) lat));
    }

    public static double getLatitude()
    {
        return getPrefs().getFloat(KEY_LATITUDE, 0f);
    }

    public static void setLongitude(double longitude)
    {
        apply(getPrefs().edit().putFloat(KEY_LONGITUDE, (float) longitude));
    }

    public static double getLongitude()
    {
        return getPrefs().getFloat(KEY_LONGITUDE, 0f);
    }

    public static boolean hasLocation()
    {
        // Zero is also the default read back, so a stored 0 in either coordinate counts as no
        // location.
        return getLatitude() != 0.0 && getLongitude() != 0.0;
    }

    public static Employee getEmployee()
    {
        // Employee and DeviceProfile round-trip through PrimetimeClient.serialize and its parse
        // methods, which receive null when nothing was stored.
        return PrimetimeClient.parseEmployee(getPrefs().getString(KEY_EMPLOYEE, null));
    }

    public static void setEmployee(Employee employee)
    {
        apply(getPrefs().edit().putString(KEY_EMPLOYEE, PrimetimeClient.serialize(employee)));
    }

    public static DeviceProfile getDeviceProfile()
    {
        return PrimetimeClient.parseDeviceProfile(getPrefs().getString(KEY_DEVICE_PROFILE, null));
    }

    public static void setDeviceProfile(DeviceProfile profile)
    {
        apply(getPrefs().edit().putString(KEY_DEVICE_PROFILE, PrimetimeClient.serialize(profile)));
    }

    public static String getServerInternal()
    {
        return getPrefs().getString(KEY_SERVER_INTERNAL, null);
    }

    public static String getServerExternal()
    {
        return getPrefs().getString(KEY_SERVER_EXTERNAL, null);
    }

    public static void setServers(String internal, String external)
    {
        apply(getPrefs().edit().putString(KEY_SERVER_INTERNAL, internal));
        apply(getPrefs().edit().putString(KEY_SERVER_EXTERNAL, external));
        // Saving new addresses always resets the active server to the internal one.
        setCurrentServerKey(KEY_SERVER_INTERNAL);
    }
    
    public static boolean isServerConfigured()
    {
        return !TextUtils.isEmpty(getServerInternal()) || !TextUtils.isEmpty(getServerExternal());
    }

    private static String getCurrentServerKey()
    {
        return getPrefs().getString(KEY_CURRENT_SERVER_KEY, KEY_SERVER_INTERNAL);
    }

    private static void setCurrentServerKey(String value)
    {
        apply(getPrefs().edit().putString(KEY_CURRENT_SERVER_KEY, value));
    }

    public static String getCurrentServer()
    {
        // The current key names which preference to read, so the result is the internal or
        // external address, or null if that one was never set.
        return getPrefs().getString(getCurrentServerKey(), null);
    }

    public static void switchServers()
    {
        String current = getCurrentServerKey();
        // Toggles internal to external; any other stored value, external included, becomes
        // internal.
        setCurrentServerKey(KEY_SERVER_INTERNAL.equals(current) ? KEY_SERVER_EXTERNAL : KEY_SERVER_INTERNAL);
    }

    /**
     * Stores a wall-clock time and an elapsed-realtime value taken together;
     * PrimetimeUtils.isTimeTrusted compares both with their current values, and 0 in either means
     * no reference.
     */
    public static void setReferenceTime(long reference, long elapsed)
    {
        Log.d("Setting reference time to " + reference);
        apply(getPrefs().edit().putLong(KEY_REFERENCE_TIME, reference));
        Log.d("Setting reference elapsed to " + elapsed);
        apply(getPrefs().edit().putLong(KEY_REFERENCE_ELAPSED, elapsed));
    }

    public static long getReferenceTime()
    {
        return getPrefs().getLong(KEY_REFERENCE_TIME, 0);
    }

    public static long getReferenceElapsed()
    {
        return getPrefs().getLong(KEY_REFERENCE_ELAPSED, 0);
    }
}
