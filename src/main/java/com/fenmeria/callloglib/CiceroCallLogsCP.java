/*
 * Serves a single SQLite table of calls through the ContentProvider methods. Every method ignores
 * the path of the URI it is given, so any URI under the authority reaches the same table. The
 * database is opened lazily on the first query or change, and each insert, delete or update
 * notifies CONTENT_URI so that cursors from query, which watch that URI, see the change.
 */
package com.fenmeria.callloglib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own call log, kept in SQLite with the CallLog.Calls column names. Selections and sort
 * orders are passed through to the table; every change notifies CONTENT_URI observers.
 */
public class CiceroCallLogsCP extends ContentProvider {

	public static final String AUTHORITY = "com.fenmeria.callloglib.CiceroCallLogsCP";
	/**
	 * CallLogControllerCicero uses this as its callsUri.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calls");

	private static final String TABLE_CALLS = "calls";

	private DatabaseHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising this version runs onUpgrade, which discards all stored calls.
			super(context, "cicero_calllogs.db", null, 1);
		}

		/**
		 * The column names equal the values of the CallLog.Calls constants, so the controller's
		 * ContentValues and selections fit this table unchanged.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// presentation 1 is CallLog.Calls.PRESENTATION_ALLOWED.
			db.execSQL("CREATE TABLE " + TABLE_CALLS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
					+ "duration INTEGER, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER, "
					+ "presentation INTEGER DEFAULT 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading keeps no data: the table is dropped and recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// No database is opened here; getReadableDatabase or getWritableDatabase creates the file
		// on first use.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection and sort order go to SQLite as given.
		Cursor c = dbHelper.getReadableDatabase().query(TABLE_CALLS, projection, selection, selectionArgs, null, null, sortOrder);
		// Without this the cursor would not hear the notifyChange calls made by the methods below.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is then
		// appended as the id.
		long id = dbHelper.getWritableDatabase().insert(TABLE_CALLS, null, values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(TABLE_CALLS, selection, selectionArgs);
		// Observers are notified even when no row matched the selection.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(TABLE_CALLS, values, selection, selectionArgs);
		// As with delete, notification happens whatever the number of changed rows.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
}
