package com.fenmeria.callloglib;

import android.content.Context;
import android.database.Cursor;

/**
 * Writes and edits one call log store. The rows use the android.provider.CallLog.Calls column
 * names, so the same queries work on either store.
 */
public interface CallLogControllerInterface {

	/**
	 * callType is a CallLog.Calls type (incoming, outgoing, missed). Unmatched callers pass "", 0
	 * and "" for the cached name, number type and label.
	 */
	void addCallToLog(Context context, String number, String cachedName, int numberType, String numberLabel, int callType, int durationSec);

	/**
	 * Looks up the current contact name, number type and label of every stored number again.
	 */
	void refreshContacts(Context context);

	void Clear(Context context);

	void DeleteItem(Context context, long id);

	/**
	 * The row with this _id, already moved to it, or null when there is none.
	 */
	Cursor GetItemCursor(Context context, long id);
}
