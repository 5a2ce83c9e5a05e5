/*
 * Writes and edits call log rows through a ContentResolver on callsUri, which starts as the system
 * call log and which a subclass may replace with another store. addCallToLog inserts one row.
 * refreshContacts reads every row, resolves each distinct number once through lookupContact, and
 * rewrites only rows whose cached contact fields differ. Clear, DeleteItem and GetItemCursor act
 * on all rows or on one row by _id.
 */
package com.fenmeria.callloglib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;

/**
 * Keeps the call log in the system call log (needs READ_CALL_LOG and WRITE_CALL_LOG).
 */
public class CallLogControllerNative implements CallLogControllerInterface {

	/**
	 * The store this controller works on.
	 */
	protected Uri callsUri = Calls.CONTENT_URI;

	public CallLogControllerNative() {
	}

	@Override
	public void addCallToLog(Context context, String number, String cachedName, int numberType, String numberLabel, int callType, int durationSec) {
		// DATE is the time of this insert; the caller passes no time of its own.
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, durationSec);
		values.put(Calls.TYPE, callType);
		values.put(Calls.CACHED_NAME, cachedName);
		values.put(Calls.CACHED_NUMBER_TYPE, numberType);
		values.put(Calls.CACHED_NUMBER_LABEL, numberLabel);
		// Only missed calls are new, i.e. not yet acknowledged by the user.
		values.put(Calls.NEW, (callType == Calls.MISSED_TYPE) ? 1 : 0);
		// The row goes to callsUri, so with CallLogControllerCicero it lands in CiceroCallLogsCP.
		context.getContentResolver().insert(callsUri, values);
	}

	/**
	 * Rows whose cached name, type or label differ from the contact found now are updated. Numbers
	 * without a contact get "", 0 and "", as new entries do. Hidden (-2) and unknown (-1) numbers
	 * are left alone.
	 */
	@Override
	public void refreshContacts(Context context) {
		ContentResolver cr = context.getContentResolver();
		// The projection order fixes the column indexes 0 to 4 read below.
		Cursor rows = cr.query(callsUri, new String[] { Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE, Calls.CACHED_NUMBER_LABEL }, null, null, null);
		if (rows == null)
			return;

		// Caches each number's lookup for this refresh, so ten rows with the same number cost one
		// PhoneLookup query.
		HashMap<String, ContentValues> lookups = new HashMap<String, ContentValues>();
		while (rows.moveToNext()) {
			String number = rows.getString(1);
			if (number == null || number.isEmpty() || number.equals("-1") || number.equals("-2"))
				continue;

			ContentValues values = lookups.get(number);
			if (values == null) {
				values = lookupContact(cr, number);
				lookups.put(number, values);
			}
			// A null stored name or label is compared as "", so an unmatched number already
			// holding null is not rewritten on every refresh.
			if (!values.getAsString(Calls.CACHED_NAME).equals(rows.getString(2) == null ? "" : rows.getString(2))
					|| values.getAsInteger(Calls.CACHED_NUMBER_TYPE) != rows.getInt(3)
					|| !values.getAsString(Calls.CACHED_NUMBER_LABEL).equals(rows.getString(4) == null ? "" : rows.getString(4))) {
				// The update is by _id and carries only the three cached columns.
				cr.update(callsUri, values, Calls._ID + "=?", new String[] { rows.getString(0) });
			}
		}
		rows.close();
	}

	/**
	 * Starts from the unmatched triple "", 0 and "", so a null cursor or an empty result yields
	 * it; otherwise the first contact row found wins.
	 */
	private ContentValues lookupContact(ContentResolver cr, String number) {
		ContentValues values = new ContentValues();
		values.put(Calls.CACHED_NAME, "");
		values.put(Calls.CACHED_NUMBER_TYPE, 0);
		values.put(Calls.CACHED_NUMBER_LABEL, "");

		// Uri.encode keeps characters such as '+' or '#' inside the path segment as part of the
		// number.
		Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				values.put(Calls.CACHED_NAME, (c.getString(0) == null) ? "" : c.getString(0));
				values.put(Calls.CACHED_NUMBER_TYPE, c.getInt(1));
				values.put(Calls.CACHED_NUMBER_LABEL, (c.getString(2) == null) ? "" : c.getString(2));
			}
			c.close();
		}
		return values;
	}

	@Override
	public void Clear(Context context) {
		// A null selection deletes every row in the store.
		context.getContentResolver().delete(callsUri, null, null);
	}

	@Override
	public void DeleteItem(Context context, long id) {
		context.getContentResolver().delete(callsUri, Calls._ID + "=?", new String[] { String.valueOf(id) });
	}

	@Override
	public Cursor GetItemCursor(Context context, long id) {
		// A null projection returns all columns.
		Cursor c = context.getContentResolver().query(callsUri, null, Calls._ID + "=?", new String[] { String.valueOf(id) }, null);
		// Only an empty result is closed here; a null cursor from the resolver is returned as null
		// as well.
		if (c != null && !c.moveToFirst()) {
			c.close();
			c = null;
		}
		return c;
	}
}
