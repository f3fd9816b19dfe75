/*
 * Judges whether the wall clock can be trusted by checking that it advanced at the same rate as
 * elapsed realtime since the reference pair stored in PrefsUtils. A missing reference or a drift
 * above TIME_MARGIN makes it untrusted, and the untrusted case logs both pairs.
 */
package be.belmetor.primetime.util;

import android.os.SystemClock;
import android.text.format.Time;

import de.akquinet.android.androlog.Log;

public class PrimetimeUtils {

    /**
     * Time.format pattern giving an ISO 8601 date and time with a numeric UTC offset.
     */
    public static String DATETIME_FORMAT = "%FT%T%z";

    private static float TIME_MARGIN = 0.001f; // 0.1 %

    public static boolean isTimeTrusted() {
        boolean trusted = true;

        long referenceTimestamp = PrefsUtils.getReferenceTime();

        if (referenceTimestamp == 0) {
            trusted = false;
        } else {

            long referenceElapsed = PrefsUtils.getReferenceElapsed();

            if (referenceElapsed == 0) {
                trusted = false;
            } else {

                long currentTimestamp = System.currentTimeMillis();
                long currentElapsed = SystemClock.elapsedRealtime();

                double differenceTimestamp = currentTimestamp - referenceTimestamp;
                double differenceElapsed = currentElapsed - referenceElapsed;

                // Example: a clock advance of 100000 ms against 100050 ms elapsed gives |1 -
                // 1.0005| = 0.0005, trusted; a 3700000 ms clock advance against 100000 ms elapsed
                // gives 0.973, untrusted. A zero clock difference yields NaN or infinity, which
                // fails the check, and a reboot resets elapsed realtime, making the ratio negative
                // so it fails too.
                double relativeDifference = Math.abs(1 - (differenceElapsed / differenceTimestamp));

                if (relativeDifference <= TIME_MARGIN) {
                    Log.d("Time is trusted");
                    Log.d("Relative difference elapsed vs time = " + relativeDifference);
                } else {
                    trusted = false;
                    Log.e("Time is not trusted!");
                    Time time = new Time();
                    time.set(referenceElapsed);
                    Log.e("Reference elapsed = " + time.format(DATETIME_FORMAT));
                    time.set(referenceTimestamp);
                    Log.e("Reference time = " + time.format(DATETIME_FORMAT));
                    time.set(currentElapsed);
                    Log.e("Current elapsed = " + time.format(DATETIME_FORMAT));
                    time.set(currentTimestamp);
                    Log.e("Current time = " + time.format(DATETIME_FORMAT));
                    Log.e("Time difference = " + differenceTimestamp);
                    Log.e("Elapsed difference = " + differenceElapsed);
                    Log.e("Relative difference elapsed vs time = " + relativeDifference);
                }
            }
        }

        return trusted;
    }

}
