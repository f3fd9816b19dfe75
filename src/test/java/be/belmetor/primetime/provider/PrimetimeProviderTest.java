/*
 * Exercises the booking provider through the ContentResolver, then reopens its database file
 * directly. The first test covers the type, insert, item update, query and delete paths, and
 * checks that a new install is at version 2. The second builds a version-one file by hand, then
 * queries through the provider so that opening it runs the upgrade. It checks that existing rows
 * survive.
 */
package be.belmetor.primetime.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.belmetor.primetime.AppTest;
import be.belmetor.primetime.provider.PrimetimeContract.Bookings;

import org.junit.Test;

public class PrimetimeProviderTest extends AppTest {

    @Test
    public void newInstallStoresBookingsAtVersionTwo() {
        ContentResolver resolver = mApp.getContentResolver();
        ContentValues cv = new ContentValues();
        // FIX_AGE is a column that only the newer schema has, so the insert shows a fresh database
        // was created at the newer version.
        cv.put(Bookings.STATUS, Bookings.STATUS_PENDING_ONLINE);
        cv.put(Bookings.FIX_AGE, 1500);
        // insert returns the item URI of the new row.
        Uri uri = resolver.insert(Bookings.CONTENT_URI, cv);
        // A second row, so the delete below can be seen to remove only the first.
        resolver.insert(Bookings.CONTENT_URI, cv);
        assertEquals(Bookings.CONTENT_ITEM_TYPE, resolver.getType(uri));
        assertEquals(Bookings.CONTENT_TYPE, resolver.getType(Bookings.CONTENT_URI));

        cv.put(Bookings.STATUS, Bookings.STATUS_SENT);
        // The item URI limits the update to one row even though the selection is null.
        assertEquals(1, resolver.update(uri, cv, null, null));
        Cursor c = resolver.query(uri, Bookings.Query.PROJECTION, null, null, null);
        c.moveToFirst();
        assertEquals(Bookings.STATUS_SENT, c.getInt(Bookings.Query.STATUS));
        assertEquals(1500, c.getLong(Bookings.Query.FIX_AGE));
        assertEquals(1, resolver.delete(uri, null, null));
        // Only the second insert is left.
        assertEquals(1, resolver.query(Bookings.CONTENT_URI, null, null, null, null).getCount());
        // Read straight from the file, without the provider's helper.
        assertEquals(2, SQLiteDatabase.openDatabase(mApp.getDatabasePath("primetime.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsBookings() {
        // The databases directory may not exist yet in a fresh test application.
        mApp.getDatabasePath("primetime.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mApp.getDatabasePath("primetime.db"), null);
        // The version-one layout has no fix_age column.
        db.execSQL("CREATE TABLE bookings (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER"
                + " NOT NULL, date INTEGER, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0,"
                + " accuracy REAL DEFAULT 0, qr_code TEXT, function_key TEXT, function_key_label"
                + " TEXT, function_key_button TEXT, function_key_button_label TEXT)");
        db.execSQL("INSERT INTO bookings (status, qr_code) VALUES (1, 'PT-1')");
        // Version 1 makes the provider's first open run the upgrade path.
        db.setVersion(1);
        db.close();

        Cursor c = mApp.getContentResolver().query(Bookings.CONTENT_URI,
                Bookings.Query.PROJECTION, null, null, null);
        c.moveToFirst();
        // The row from before the upgrade is still there.
        assertEquals("PT-1", c.getString(Bookings.Query.QR_CODE));
        assertEquals(Bookings.STATUS_PENDING_OFFLINE, c.getInt(Bookings.Query.STATUS));
    }
}
