package com.fenmeria.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenmeria.supra.CiceroServiceSupra.TMessageStatus;

import java.util.ArrayList;

/**
 * SQLite store of conversations and their messages. A message's state is stored as the
 * TMessageStatus ordinal (0 unknown, 1 sent, 2 failed, 3 draft), its direction as 0 received or
 * 1 sent/draft. A conversation is removed together with its last message, so every listed
 * conversation has at least one.
 */
public class MessagingDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cicero_messages.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CONVERSATIONS = "conversations";
	private static final String TABLE_MESSAGES = "messages";

	private static final String KEY_ID = "_id";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_UNREAD = "unread";
	private static final String KEY_CONVERSATION_ID = "conversation_id";
	private static final String KEY_BODY = "body";
	private static final String KEY_DIRECTION = "direction";
	private static final String KEY_STATE = "state";
	private static final String KEY_TIMESTAMP = "timestamp";

	public MessagingDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CONVERSATIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_NUMBER + " TEXT, " + KEY_UNREAD + " INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_CONVERSATION_ID + " INTEGER, " + KEY_NUMBER + " TEXT, " + KEY_BODY + " TEXT, "
				+ KEY_DIRECTION + " INTEGER, " + KEY_STATE + " INTEGER, " + KEY_TIMESTAMP + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		onCreate(db);
	}

	/**
	 * A new list on every call, the conversation with the newest message first.
	 */
	public ArrayList<CicConversation> getAllConversations() {
		ArrayList<CicConversation> conversations = new ArrayList<CicConversation>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_CONVERSATIONS + " c ORDER BY (SELECT MAX("
				+ KEY_TIMESTAMP + ") FROM " + TABLE_MESSAGES + " m WHERE m." + KEY_CONVERSATION_ID + " = c." + KEY_ID + ") DESC", null);
		while (cursor.moveToNext()) {
			conversations.add(readConversation(cursor));
		}
		cursor.close();
		return conversations;
	}

	/**
	 * Spaces, hyphens and brackets are ignored. An exact match wins; otherwise the first
	 * conversation whose number contains aNumber is returned, the rule NewMessageActivity uses.
	 * Returns null when none matches.
	 */
	public CicConversation getConversationsForNumber(String aNumber) {
		String number = aNumber.replaceAll("[\\s\\-()]", "");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CONVERSATIONS, null, KEY_NUMBER + " = ?", new String[] { number }, null, null, KEY_ID);
		if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = db.query(TABLE_CONVERSATIONS, null, KEY_NUMBER + " LIKE ?", new String[] { "%" + number + "%" }, null, null, KEY_ID);
		}
		CicConversation conv = cursor.moveToFirst() ? readConversation(cursor) : null;
		cursor.close();
		return conv;
	}

	public long addConversation(CicConversation aConv) {
		return getWritableDatabase().insert(TABLE_CONVERSATIONS, null, conversationValues(aConv));
	}

	public void updateConversation(CicConversation aConv) {
		getWritableDatabase().update(TABLE_CONVERSATIONS, conversationValues(aConv), KEY_ID + " = ?",
				new String[] { String.valueOf(aConv.getId()) });
	}

	/**
	 * Deletes the conversation and all of its messages.
	 */
	public void deleteConversation(CicConversation aConv) {
		String[] args = new String[] { String.valueOf(aConv.getId()) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_MESSAGES, KEY_CONVERSATION_ID + " = ?", args);
		db.delete(TABLE_CONVERSATIONS, KEY_ID + " = ?", args);
	}

	/**
	 * A new list, oldest first, drafts included.
	 */
	public ArrayList<CicMessage> getAllMessagesForConversationID(int aConversationID) {
		ArrayList<CicMessage> messages = new ArrayList<CicMessage>();
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, KEY_CONVERSATION_ID + " = ?",
				new String[] { String.valueOf(aConversationID) }, null, null, KEY_TIMESTAMP + " ASC, " + KEY_ID + " ASC");
		while (cursor.moveToNext()) {
			messages.add(readMessage(cursor));
		}
		cursor.close();
		return messages;
	}

	/**
	 * The newest message of the conversation, or null when it has none.
	 */
	public CicMessage getLastMessageForConversation(int aConversationID) {
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, KEY_CONVERSATION_ID + " = ?",
				new String[] { String.valueOf(aConversationID) }, null, null, KEY_TIMESTAMP + " DESC, " + KEY_ID + " DESC", "1");
		CicMessage msg = cursor.moveToFirst() ? readMessage(cursor) : null;
		cursor.close();
		return msg;
	}

	public long addMessage(CicMessage aMsg) {
		ContentValues values = messageValues(aMsg);
		values.put(KEY_CONVERSATION_ID, aMsg.getConversationID());
		values.put(KEY_NUMBER, aMsg.getContactNumber());
		values.put(KEY_DIRECTION, aMsg.getMessageDirection());
		return getWritableDatabase().insert(TABLE_MESSAGES, null, values);
	}

	/**
	 * Stores the body, state and timestamp of the message with the same id.
	 */
	public void UpdateMessage(CicMessage aMsg) {
		getWritableDatabase().update(TABLE_MESSAGES, messageValues(aMsg), KEY_ID + " = ?",
				new String[] { String.valueOf(aMsg.getId()) });
	}

	/**
	 * Deletes the message, and its conversation when no message is left in it.
	 */
	public void deleteMessage(CicMessage aMsg) {
		SQLiteDatabase db = getWritableDatabase();
		String[] convArgs = new String[] { String.valueOf(aMsg.getConversationID()) };
		db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[] { String.valueOf(aMsg.getId()) });
		db.delete(TABLE_CONVERSATIONS, KEY_ID + " = ? AND NOT EXISTS (SELECT 1 FROM " + TABLE_MESSAGES + " WHERE "
				+ KEY_CONVERSATION_ID + " = " + TABLE_CONVERSATIONS + "." + KEY_ID + ")", convArgs);
	}

	public void UpdateMessageStatus(int aMessageID, TMessageStatus aState) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, aState.ordinal());
		getWritableDatabase().update(TABLE_MESSAGES, values, KEY_ID + " = ?", new String[] { String.valueOf(aMessageID) });
	}

	/**
	 * Sum of the unread counts of all conversations.
	 */
	public int getUnreadMsgCount() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(" + KEY_UNREAD + ") FROM " + TABLE_CONVERSATIONS, null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	private ContentValues conversationValues(CicConversation aConv) {
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, aConv.getContactNumber());
		values.put(KEY_UNREAD, aConv.getUnread());
		return values;
	}

	private ContentValues messageValues(CicMessage aMsg) {
		ContentValues values = new ContentValues();
		values.put(KEY_BODY, aMsg.getMessageBody());
		values.put(KEY_STATE, aMsg.getMessageState().ordinal());
		values.put(KEY_TIMESTAMP, aMsg.getTimeStamp());
		return values;
	}

	private CicConversation readConversation(Cursor cursor) {
		CicConversation conv = new CicConversation();
		conv.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
		conv.setContactNumber(cursor.getString(cursor.getColumnIndex(KEY_NUMBER)));
		conv.setUnread(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
		return conv;
	}

	/**
	 * The time goes through setTimeStamp, which also builds the display string.
	 */
	private CicMessage readMessage(Cursor cursor) {
		CicMessage msg = new CicMessage();
		msg.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
		msg.setConversationID(cursor.getInt(cursor.getColumnIndex(KEY_CONVERSATION_ID)));
		msg.setContactNumber(cursor.getString(cursor.getColumnIndex(KEY_NUMBER)));
		msg.setMessageBody(cursor.getString(cursor.getColumnIndex(KEY_BODY)));
		msg.setMessageDirection(cursor.getInt(cursor.getColumnIndex(KEY_DIRECTION)));
		msg.setMessageState(cursor.getInt(cursor.getColumnIndex(KEY_STATE)));
		msg.setTimeStamp(cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)));
		return msg;
	}
}
