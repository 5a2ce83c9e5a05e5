/*
 * Robolectric tests of a message thread, built on the static helpers of NewMessageTest. Each test
 * starts a provisioning server, gets a registered host from it and opens the messaging database.
 * Afterwards it closes the host and stops the server. Tests type and click through the screens and
 * wait with AppHost.await on the thread's list or on stored messages. They read rows through
 * list() and row(). One test sends to the user's own number and sees the message return. One keeps
 * and drops drafts. One seeds a conversation straight into the database and works the long-press
 * menu of its rows.
 */
package com.fenmeria.supra.ui;

import static com.fenmeria.supra.ui.NewMessageTest.all;
import static com.fenmeria.supra.ui.NewMessageTest.back;
import static com.fenmeria.supra.ui.NewMessageTest.click;
import static com.fenmeria.supra.ui.NewMessageTest.messages;
import static com.fenmeria.supra.ui.NewMessageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CiceroServiceSupra.TMessageStatus;
import com.fenmeria.suprabase.R;

/** Job 24: a conversation: send, receive, states, drafts, resend, forward, copy, delete, smileys. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	ProvisioningServer server;
	AppHost host;
	MessagingDBHelper db;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = NewMessageTest.registered(server);
		// Reads stored conversations and messages directly, apart from the screens.
		db = new MessagingDBHelper(host.app);
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	static TextView row(Activity a, int pos, int id) {
		// Asks the adapter for a fresh view at the position, so rows can be read whether or not
		// they are laid out in the list.
		return (TextView) list(a).getAdapter().getView(pos, null, list(a)).findViewById(id);
	}

	/** The thread a message to oneself opens: the message comes back in while it is open and is read at once; a reply
	 * sent in the thread is shown as sent; smiley codes show as images in sent and received rows. */
	@Test
	public void sendAndReceiveInTheThread() throws Exception {
		Activity a = host.launch(new Intent(host.app, NewMessageActivity.class));
		type(a, R.id.add_edittext, "1001");
		type(a, R.id.text_box_input, "Hi :-)");
		click(host, a, R.id.send_button);
		Activity thread = host.current();
		assertTrue(thread instanceof MessagesDetailsActivity);
		// Two rows are expected: the sent message and the same message received back, as 1001 is
		// the user's own number.
		assertTrue(AppHost.await(() -> list(thread).getCount() == 2));
		// The echo arrives while the thread is open, so nothing is left unread.
		assertEquals(0, db.getUnreadMsgCount());
		type(thread, R.id.text_box_input, "Again");
		click(host, thread, R.id.send_button);
		// The input box is emptied after sending.
		assertEquals("", ((TextView) thread.findViewById(R.id.text_box_input)).getText().toString());
		// Row 2 is the reply and row 3 its echo. The wait lasts until the stored reply reaches
		// Sent.
		assertTrue(AppHost.await(() -> list(thread).getCount() == 4 && messages(host, "1001").get(2).getMessageState() == TMessageStatus.EMessageStatusSent));
		CicMessage sent = messages(host, "1001").get(2);
		// the service stores the state, then tells the thread
		AppHost.await(() -> sent.getLocTimeStamp().equals(row(thread, 2, R.id.date).getText().toString()));
		assertEquals("Again", sent.getMessageBody());
		assertEquals(sent.getLocTimeStamp(), row(thread, 2, R.id.date).getText().toString());
		// The echo at position 3 has direction 0, received. Sent rows have direction 1, as in the
		// rows stored by messageOptions.
		assertEquals(0, messages(host, "1001").get(3).getMessageDirection());
		for (int pos : new int[] { 0, 1 }) {
			Spanned body = (Spanned) row(thread, pos, R.id.message_body).getText();
			ImageSpan[] smileys = body.getSpans(0, body.length(), ImageSpan.class);
			assertEquals(1, smileys.length);
			// "Hi " takes offsets 0 to 2, so the smiley ":-)" spans 3 to 6 in both the sent row
			// and the received one.
			assertEquals(3, body.getSpanStart(smileys[0]));
			assertEquals(6, body.getSpanEnd(smileys[0]));
		}
	}

	/** Back with text keeps a draft, listed as such and put back into the box on opening; back with the box emptied
	 * removes it, and the conversation it alone held. */
	@Test
	public void draftKeptOnBackAndRemovedWhenEmptied() throws Exception {
		Activity a = host.launch(new Intent(host.app, NewMessageActivity.class));
		type(a, R.id.add_edittext, "2002");
		type(a, R.id.text_box_input, "Call me");
		a.onBackPressed();
		// Going back stores one draft for 2002.
		assertTrue(all(host, "2002", TMessageStatus.EMessageStatusDraft, 1));
		TabScreenActivity tabs = (TabScreenActivity) host.launch(new Intent(host.app, TabScreenActivity.class));
		click(host, tabs, R.id.tab3);
		ListView conversations = (ListView) tabs.messagesFragment.getView().findViewById(R.id.list);
		// The conversation row shows "Draft" where a date would go.
		assertEquals("Draft", ((TextView) conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.date)).getText());
		// Two rounds. The first replaces the box with "Call me now" and goes back, which updates
		// the draft. The second empties the box, which removes the draft.
		for (String text : new String[] { "Call me now", "" }) {
			conversations.performItemClick(null, 0, 0);
			Activity thread = host.run();
			// A draft is not listed as a row of the thread.
			assertEquals(0, list(thread).getCount());
			// The first round finds "Call me" in the box, and the second finds "Call me now",
			// saved by the first.
			assertEquals(text.isEmpty() ? "Call me now" : "Call me", ((TextView) thread.findViewById(R.id.text_box_input)).getText().toString());
			// a message arriving meanwhile refills the thread; the draft stays in the box
			host.app.sendBroadcast(new Intent("cicero_new_message"));
			host.run();
			assertEquals(0, list(thread).getCount());
			type(thread, R.id.text_box_input, text);
			back(host);
		}
		// Emptying the box also removed the conversation, which held only the draft.
		assertNull(db.getConversationsForNumber("2002"));
		assertEquals(0, conversations.getCount());
	}

	static void longPress(AppHost host, Activity thread, int pos, int item) {
		// Calls the long-press listener directly with a null view and the position as id, then
		// picks the given index in the dialog's list.
		list(thread).getOnItemLongClickListener().onItemLongClick(list(thread), null, pos, pos);
		((AlertDialog) host.dialog()).getListView().performItemClick(null, item, item);
		host.run();
	}

	/** A stored thread (sent, received, failed): resend (offered for the failed one only), copy, forward and delete;
	 * rows keep their side when they move up; deleting the last message closes the screen. */
	@Test
	public void messageOptions() throws Exception {
		CicConversation conv = new CicConversation();
		conv.setContactNumber("2002");
		// The database's id for the new conversation, used for the messages and the screen's
		// extra.
		int id = (int) db.addConversation(conv);
		// Each row gives body, direction and state. Direction 1 rows carry 1001 as their number,
		// and direction 0 rows carry 2002.
		Object[][] stored = { { "First", 1, TMessageStatus.EMessageStatusSent }, { "Reply", 0, TMessageStatus.EMessageStatusUnknown },
				{ "Failed", 1, TMessageStatus.EMessageStatusSendingFailed } };
		for (Object[] s : stored) {
			CicMessage m = new CicMessage();
			m.setConversationID(id);
			m.setContactNumber((Integer) s[1] == 1 ? "1001" : "2002");
			m.setMessageBody((String) s[0]);
			m.setMessageDirection((Integer) s[1]);
			m.setMessageState((TMessageStatus) s[2]);
			m.setTimeStamp(System.currentTimeMillis());
			db.addMessage(m);
		}
		Activity thread = host.launch(new Intent(host.app, MessagesDetailsActivity.class).putExtra("conversationID", id)
				.putExtra("con_phone_number", "2002"));
		// The failed row shows the failure text in its date field.
		assertEquals(thread.getString(R.string.msg_failed), row(thread, 2, R.id.date).getText().toString());

		list(thread).getOnItemLongClickListener().onItemLongClick(list(thread), null, 0, 0);
		// The sent row's menu has three items. The failed row's menu has a fourth, Resend at index
		// 3, used next.
		assertEquals(3, ((AlertDialog) host.dialog()).getListView().getCount());
		host.dialog().dismiss();
		longPress(host, thread, 2, 3);
		// Resending moves the stored message from failed to Sent.
		assertTrue(AppHost.await(() -> messages(host, "2002").get(2).getMessageState() == TMessageStatus.EMessageStatusSent));
		host.run();
		// Once resent, the row shows the message's time stamp instead of the failure text.
		assertEquals(messages(host, "2002").get(2).getLocTimeStamp(), row(thread, 2, R.id.date).getText().toString());

		// Item 2 on the first row copies its body to the clipboard.
		longPress(host, thread, 0, 2);
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("First", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Item 1 on the received row forwards it: a new message screen opens with the body in the
		// box.
		longPress(host, thread, 1, 1);
		Activity forward = host.current();
		assertTrue(forward instanceof NewMessageActivity);
		assertEquals("Reply", ((TextView) forward.findViewById(R.id.text_box_input)).getText().toString());
		forward.finish();
		host.run();

		// Three deletes of the top row, each confirmed. left counts the messages still stored
		// after each delete.
		for (int left = 2; left >= 0; left--) {
			longPress(host, thread, 0, 0);
			((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run();
			assertEquals(left, messages(host, "2002").size());
			for (int pos = 0; left > 0 && pos < list(thread).getChildCount(); pos++) {
					// Only the horizontal bits of the row's gravity are compared.
					int side = ((LinearLayout) list(thread).getChildAt(pos)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
				// Direction 1 rows must sit on the right and others on the left, checked for each
				// laid-out row after rows move up.
				assertEquals(messages(host, "2002").get(pos).getMessageDirection() == 1 ? Gravity.RIGHT : Gravity.LEFT, side);
			}
		}
		// Deleting the last message finishes the screen and removes the conversation.
		assertTrue(thread.isFinishing());
		assertNull(db.getConversationsForNumber("2002"));
	}
}
