package be.belmetor.primetime.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Owns the bookings table; every schema change needs a DATABASE_VERSION bump and a matching step
 * in onUpgrade.
 */
public class PrimetimeDatabase extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "primetime.db";
	// Must increment on updates/upgrades!
	private static final int DATABASE_VERSION = 2;
	
	// Version code of the first database schema; used as a base to
	// calculate required scripts at database upgrade time
	private static final int VER_LAUNCH = 1;
	// Added a fix age to bookings
	private static final int VER_ADD_FIX_AGE = 2;

	interface Tables {
		String BOOKINGS = "bookings";
	}

	@SuppressWarnings("unused")
	private interface References {
	}

	private static final String TAG = PrimetimeDatabase.class.getSimpleName();

	public PrimetimeDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the full current schema, fix_age included, so onUpgrade does not run
		// for them.
		db.execSQL("CREATE TABLE " + Tables.BOOKINGS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ PrimetimeContract.BookingsColumns.STATUS + " INTEGER NOT NULL,"
				+ PrimetimeContract.BookingsColumns.DATE + " INTEGER,"
				+ PrimetimeContract.BookingsColumns.LATITUDE + " REAL DEFAULT 0,"
				+ PrimetimeContract.BookingsColumns.LONGITUDE + " REAL DEFAULT 0,"
				+ PrimetimeContract.BookingsColumns.ACCURACY + " REAL DEFAULT 0,"
				// the raw text of the QR code as scanned
				+ PrimetimeContract.BookingsColumns.QR_CODE + " TEXT,"
				// extended information about the scanned function key,
				// stored on a best-effort basis
				+ PrimetimeContract.BookingsColumns.FUNCTION_KEY + " TEXT,"
				+ PrimetimeContract.BookingsColumns.FUNCTION_KEY_LABEL + " TEXT,"
				+ PrimetimeContract.BookingsColumns.FUNCTION_KEY_BUTTON + " TEXT,"
				+ PrimetimeContract.BookingsColumns.FUNCTION_KEY_BUTTON_LABEL + " TEXT,"
				+ PrimetimeContract.BookingsColumns.FIX_AGE + " INTEGER"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Tracks the schema version reached so far; only a successful ALTER advances it.
		int version = oldVersion;
		switch (version)
		{
			// Version 1 lacks fix_age; adding the column keeps the existing bookings.
			case VER_LAUNCH:
				try {
					db.execSQL("ALTER TABLE " + Tables.BOOKINGS
							+ " ADD COLUMN " +
							PrimetimeContract.BookingsColumns.FIX_AGE + " INTEGER");
					version = VER_ADD_FIX_AGE;
				} catch (SQLException e) {
					// A failed ALTER leaves version at 1, which triggers the drop and recreate
					// below.
					e.printStackTrace();
				}
				break;
			// Any other old version has no migration step and is rebuilt below.
			default:
				break;
			}

		// Anything that could not be migrated is recreated from scratch
		if (version != DATABASE_VERSION) {
			Log.w(TAG, "Destroying old data during upgrade");
			// Drops every stored booking, including ones not yet sent.
			db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKINGS);
			onCreate(db);
		}
		
	}
}
