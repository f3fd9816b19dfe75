/*
 * Builds a read-only list of stored bookings. It queries the provider once in onCreate, sorted by
 * NEWEST_FIRST. Each row becomes one line of text, and the lines go into a plain ListView. The
 * list does not follow later changes, because the cursor is closed after reading.
 */
package be.belmetor.primetime.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.belmetor.primetime.R;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the stored bookings, newest first: date and time, button and function key labels, and
 * whether each was sent or is pending.
 */
public class HistoryActivity extends BaseActivity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, HistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> rows = new ArrayList<String>();
        // A null selection returns every booking in the table.
        Cursor c = getContentResolver().query(Bookings.CONTENT_URI, Bookings.Query.PROJECTION,
                null, null, Bookings.NEWEST_FIRST);
        // A null cursor leaves the list empty instead of failing.
        if (c != null) {
            while (c.moveToNext()) {
                // The DATE column holds milliseconds since the epoch.
                Date date = new Date(c.getLong(Bookings.Query.DATE));
                // Each line reads "<date> <time>  <button label>, <key label>  <status>"; two
                // spaces separate the groups, in the user's date and time formats.
                rows.add(DateFormat.getDateFormat(this).format(date) + " "
                        + DateFormat.getTimeFormat(this).format(date) + "  "
                        + c.getString(Bookings.Query.FUNCTION_KEY_BUTTON_LABEL) + ", "
                        + c.getString(Bookings.Query.FUNCTION_KEY_LABEL) + "  "
                        + getString(c.getInt(Bookings.Query.STATUS) == Bookings.STATUS_SENT
                                ? R.string.history_sent : R.string.history_pending));
            }
            // Every string is copied out first, so closing here leaves the adapter's rows intact.
            c.close();
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
