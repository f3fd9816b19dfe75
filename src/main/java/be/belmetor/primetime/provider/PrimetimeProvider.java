/*
 * Serves the bookings table through URIs of two shapes. A UriMatcher maps a URI to a directory
 * code or an item code. For item URIs, the Selection helper narrows each query, update and delete
 * to the row with that id. Every write notifies observers of the URI it was given, and query
 * cursors watch that same URI, so open lists see the change. Unknown URIs are rejected with
 * IllegalArgumentException, and insert accepts only the directory URI.
 */
package be.belmetor.primetime.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import be.belmetor.primetime.provider.PrimetimeContract.Bookings;
import be.belmetor.primetime.provider.PrimetimeDatabase.Tables;

/**
 * Content provider behind {@link PrimetimeContract}: the bookings table as a directory
 * (bookings) and as single items (bookings/&lt;id&gt;).
 */
public class PrimetimeProvider extends ContentProvider {

	private static final int BOOKINGS = 100;
	private static final int BOOKINGS_ID = 101;

	/**
	 * Built once for the class; Selection uses the same matcher to tell item URIs from directory
	 * URIs.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(PrimetimeContract.CONTENT_AUTHORITY, PrimetimeContract.Path.BOOKINGS,
				BOOKINGS);
		// "#" matches a segment of digits only, so bookings/abc is not an item URI and falls
		// through to NO_MATCH.
		sUriMatcher.addURI(PrimetimeContract.CONTENT_AUTHORITY,
				PrimetimeContract.Path.BOOKINGS + "/#", BOOKINGS_ID);
	}

	/**
	 * Created in onCreate; each operation asks it for a database, so the file is opened on first
	 * use.
	 */
	private PrimetimeDatabase mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new PrimetimeDatabase(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case BOOKINGS:
				return Bookings.CONTENT_TYPE;
			case BOOKINGS_ID:
				return Bookings.CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Selection throws for an unknown URI, so a bad query fails before the database is
		// touched.
		Selection s = new Selection(uri, selection, selectionArgs);
		Cursor cursor = mOpenHelper.getReadableDatabase().query(Tables.BOOKINGS, projection,
				s.selection, s.args, null, null, sortOrder);
		// Lets the cursor hear notifyChange calls that insert, update and delete make on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != BOOKINGS) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// insertOrThrow raises a SQLException when the row can't be stored, so callers never get a
		// URI for a failed insert.
		long id = mOpenHelper.getWritableDatabase().insertOrThrow(Tables.BOOKINGS, null, values);
		// Observers are notified on the directory URI that was written to.
		getContext().getContentResolver().notifyChange(uri, null);
		return Bookings.buildBookingUri(id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Selection s = new Selection(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(Tables.BOOKINGS, values, s.selection,
				s.args);
		// The change is announced even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Selection s = new Selection(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(Tables.BOOKINGS, s.selection, s.args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The caller's selection, narrowed to the row with the id that an item URI names.
	 */
	private static class Selection {
		final String selection;
		final String[] args;

		/**
		 * Example: bookings/5 with selection "status=?" and args ["1"] becomes "(status=?) AND
		 * _id=?" with args ["1", "5"].
		 */
		Selection(Uri uri, String selection, String[] selectionArgs) {
			switch (sUriMatcher.match(uri)) {
				case BOOKINGS:
					this.selection = selection;
					this.args = selectionArgs;
					break;
				case BOOKINGS_ID:
					String idSelection = BaseColumns._ID + "=?";
					// The parentheses keep an OR in the caller's selection from escaping the id
					// condition.
					this.selection = selection == null ? idSelection
							: "(" + selection + ") AND " + idSelection;
					// A null args array counts as empty, so the id becomes the only argument.
					int length = selectionArgs == null ? 0 : selectionArgs.length;
					this.args = new String[length + 1];
					if (length > 0) {
						System.arraycopy(selectionArgs, 0, this.args, 0, length);
					}
					// The id always takes the last slot, matching the "?" that the id condition
					// adds last.
					this.args[length] = Bookings.getBookingId(uri);
					break;
				default:
					throw new IllegalArgumentException("Unknown uri: " + uri);
			}
		}
	}
}
