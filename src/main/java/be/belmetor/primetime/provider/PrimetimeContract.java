package be.belmetor.primetime.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with the bookings content provider. Unless otherwise noted, all
 * time-based fields are milliseconds since epoch and can be compared against
 * {@link System#currentTimeMillis()}.
 */
public class PrimetimeContract {

	/**
	 * Column names shared by the contract and the database schema; renaming one changes the SQL
	 * column it refers to.
	 */
	interface BookingsColumns {
		/** Type: INTEGER **/
		String STATUS = "status";

		/**
		 * Time when booking was retrieved.
		 * Type: INTEGER
		 */
		String DATE = "date";

		/** Type: REAL **/
		String LATITUDE = "latitude";
		/** Type: REAL **/
		String LONGITUDE = "longitude";

		/** Type: REAL **/
		String ACCURACY = "accuracy";

		/** Raw string content that was at the QR code. Type: TEXT **/
		String QR_CODE = "qr_code";

		/** Extended info from QR code; note that not all QR scanners will return this info. **/
		/** Raw value of scanned function key **/
		String FUNCTION_KEY = "function_key";
		/** Label of scanned function key **/
		String FUNCTION_KEY_LABEL = "function_key_label";
		/** Raw value of selected sub-button of scanned function key **/
		String FUNCTION_KEY_BUTTON = "function_key_button";
		/** Label of selected sub-button of scanned function key **/
		String FUNCTION_KEY_BUTTON_LABEL = "function_key_button_label";

		/** The age of the fix. Type: INTEGER **/
		String FIX_AGE = "fix_age";
	}

	/**
	 * Local 'bookings' table.
	 */
	public static class Bookings implements BookingsColumns, BaseColumns {

		/** Status-enum: bookings not yet sent to server **/
		public static int STATUS_PENDING_ONLINE = 0;
		/** Status-enum: bookings that have been attempted to send but failed in doing so **/
		public static int STATUS_PENDING_OFFLINE = 1;
		/** Status-enum: bookings that have been sent to the server **/
		public static int STATUS_SENT = 2;

		/**
		 * This projection is used in combination with the Bookings table.
		 */
		public interface Query {
			/**
			 * Cursor indices into PROJECTION below; each value must equal that column's position
			 * in the array, so reorder both together.
			 */
			public static final int _ID = 0;
			public static final int STATUS = 1;
			public static final int DATE = 2;
			public static final int LATITUDE = 3;
			public static final int LONGITUDE = 4;
			public static final int ACCURACY = 5;
			public static final int QR_CODE = 6;
			public static final int FUNCTION_KEY = 7;
			public static final int FUNCTION_KEY_LABEL = 8;
			public static final int FUNCTION_KEY_BUTTON = 9;
			public static final int FUNCTION_KEY_BUTTON_LABEL = 10;
			public static final int FIX_AGE = 11;
			
			/**
			 * Order here defines the indices in Query; a new column is appended here and gets the
			 * next index, as FIX_AGE did at 11.
			 */
			public static final String[] PROJECTION = new String[]{
					BaseColumns._ID,
					Bookings.STATUS, Bookings.DATE,
					Bookings.LATITUDE, Bookings.LONGITUDE, Bookings.ACCURACY,
					Bookings.QR_CODE,
					Bookings.FUNCTION_KEY,
					Bookings.FUNCTION_KEY_LABEL,
					Bookings.FUNCTION_KEY_BUTTON,
					Bookings.FUNCTION_KEY_BUTTON_LABEL,
					Bookings.FIX_AGE
			};
		}

		/** Sort bookings in descending order of scanning time. **/
		public static final String NEWEST_FIRST = Bookings.DATE + " DESC";
		/** Sort bookings in ascending order of scanning time. **/
		public static final String OLDEST_FIRST = Bookings.DATE + " ASC";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
				appendPath(PrimetimeContract.Path.BOOKINGS).build();

		/**
		 * The directory and single-item MIME types share one subtype and differ only in the base
		 * type.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
				"/vnd.primetime.booking";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
				"/vnd.primetime.booking";

		public static Uri buildBookingUri(long id) {
			return CONTENT_URI.buildUpon().
					appendPath(Long.toString(id)).build();
		}

		/**
		 * Segment 0 is "bookings", so segment 1 is the id; a URI without an id segment throws
		 * IndexOutOfBoundsException.
		 */
		public static String getBookingId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}

	/**
	 * Constants for the path of URLs that access the data of this content 
	 * provider.
	 */
	interface Path {
		String BOOKINGS = "bookings";
	}
	
	/**
	 * Must match the authority under which the provider is declared in the manifest.
	 */
	public static final String CONTENT_AUTHORITY = "be.belmetor.primetime";
	private static final Uri BASE_CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
			+ "://" + CONTENT_AUTHORITY);

	/**
	 * Private constructor, not to be instantiated
	 */
	private PrimetimeContract() {
	}
}
