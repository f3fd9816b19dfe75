/*
 * Gets one device location from the GPS and network providers and passes it to a caller-supplied
 * LocationResult. getLocation registers a listener on each enabled provider and arms a 20-second
 * timer. The first listener to see a fix that passes isLocationGoodEnough cancels the timer,
 * reports the fix and unregisters both listeners. Otherwise GetLastLocation reports the best last
 * known location, or null. The manager, callback, provider flags and timer are shared fields, so
 * one instance serves one request at a time.
 */
package be.belmetor.primetime.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationDetector
{

    private static final int LOCATION_LIMIT_ACCURACY_METERS = 1000;
    private static final long LOCATION_LIMIT_AGE_MILLIS = 300000;

    LocationManager mLocationManager;

    LocationResult mLocationResult;

    /**
     * Set by getLocation and read again by the fallback task, so the fallback only queries
     * providers that were enabled; if the enabled check throws, the flag keeps its earlier value,
     * which is false on first use.
     */
    boolean mGpsEnabled = false;

    boolean mNetworkEnabled = false;

    Timer mTimer;

    public static abstract class LocationResult
    {
        public abstract void gotLocation(Location location);
    }

    /**
     * Returns false without starting listeners or the timer when neither provider is enabled, and
     * the callback is then never called; the manager is looked up from the first context only.
     */
    public boolean getLocation(Context context, LocationResult result)
    {

        mLocationResult = result;
        if (mLocationManager == null)
        {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        //exceptions will be thrown if provider is not permitted.
        try
        {
            mGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        try
        {
            mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        // don't start listeners if no provider is enabled
        if (!mGpsEnabled && !mNetworkEnabled)
        {
            return false;
        }

        if (mGpsEnabled)
        {
            // Zero minimum time and distance ask for every update the provider produces.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListenerGps);
        }

        if (mNetworkEnabled)
        {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListenerNetwork);
        }

        // A fallback still pending from an earlier call would report a second, stale result.
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // After 20000 ms (20 s) without a good fix, the fallback reports last known locations
        // instead.
        mTimer.schedule(new GetLastLocation(), 20000);
        return true;
    }

    /**
     * Fixes that fail the accuracy or age check are ignored and listening goes on; a good fix
     * cancels the fallback timer first so it cannot report a second result, then unregisters both
     * listeners.
     */
    LocationListener mLocationListenerGps = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            if (isLocationGoodEnough(location))
            {
                mTimer.cancel();
                mLocationResult.gotLocation(location);
                mLocationManager.removeUpdates(this);
                mLocationManager.removeUpdates(mLocationListenerNetwork);
            };
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    LocationListener mLocationListenerNetwork = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            if (isLocationGoodEnough(location))
            {
                mTimer.cancel();
                mLocationResult.gotLocation(location);
                mLocationManager.removeUpdates(this);
                mLocationManager.removeUpdates(mLocationListenerGps);
            };
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    public void cancelGetLocation()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
        }
        if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(mLocationListenerGps);
            mLocationManager.removeUpdates(mLocationListenerNetwork);
        }
    }

    /**
     * Runs once on the Timer's own background thread, so the callback is invoked there. Listeners
     * are removed first so no live fix can follow this result; a GPS fix wins when both pass, and
     * null is reported when neither does.
     */
    class GetLastLocation extends TimerTask
    {
        @Override
        public void run()
        {
            mLocationManager.removeUpdates(mLocationListenerGps);
            mLocationManager.removeUpdates(mLocationListenerNetwork);

            Location gps_loc = null;
            Location net_loc = null;

            if (mGpsEnabled)
            {
                gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (mNetworkEnabled)
            {
                net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // prefer the GPS location, fall back to the network location
            if (isLocationGoodEnough(gps_loc))
            {
                mLocationResult.gotLocation(gps_loc);
            }
            else if (isLocationGoodEnough(net_loc))
            {
                mLocationResult.gotLocation(net_loc);
            }
            else
            {
                mLocationResult.gotLocation(null);
            }
        }
    }

    /**
     * The limits are strict: a fix with 25 m accuracy taken 60000 ms ago passes, while one at
     * exactly 1000 m, or exactly 300000 ms old, fails, and so does null.
     */
    private boolean isLocationGoodEnough(Location location)
    {
        long millis = System.currentTimeMillis();
        return location != null && location.getAccuracy() < LOCATION_LIMIT_ACCURACY_METERS
                && millis - location.getTime() < LOCATION_LIMIT_AGE_MILLIS;
    }

}
