/*
 * Drives the conversations page of the tab screen under Robolectric, with a provisioning server
 * started for each test and a registered host opened on the tab screen. Tests add conversations in
 * one of two ways: through the new-message screen, or by writing them straight into the messaging
 * database and broadcasting. They then read the list back through row(), which turns one adapter
 * row into "name: body" plus the unread count in brackets when its badge is visible. setUp's order
 * matters: the server runs before the host registers against it, and tearDown closes the host
 * before stopping the server.
 */
package com.fenmeria.supra.ui;

import static com.fenmeria.supra.ui.NewMessageTest.back;
import static com.fenmeria.supra.ui.NewMessageTest.click;
import static com.fenmeria.supra.ui.NewMessageTest.messages;
import static com.fenmeria.supra.ui.NewMessageTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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
import com.fenmeria.suprabase.R;

/** Job 23: the conversations page of the tab screen: list, unread counts, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
	ProvisioningServer server;
	AppHost host;
	TabScreenActivity tabs;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = NewMessageTest.registered(server);
		tabs = (TabScreenActivity) host.launch(new Intent(host.app, TabScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Every test reads the list from messagesFragment, so the third tab is opened before any
		// test runs.
		click(host, tabs, R.id.tab3);
	}

	@After
	public void tearDown() {
		// Host first, then server: the reverse of the order setUp starts them in.
		host.close();
		server.stop();
	}

	ListView list() {
		// Looked up on each call, so it follows whatever view the fragment holds at that moment.
		return (ListView) tabs.messagesFragment.getView().findViewById(R.id.list);
	}

	/** The row of the conversation at pos, as the list shows it. */
	String row(int pos) {
		// Asks the adapter for a fresh view with no recycled one, so the row reflects the
		// adapter's data at the time of the call.
		View v = list().getAdapter().getView(pos, null, list());
		TextView unread = (TextView) v.findViewById(R.id.newmsg_txt);
		// Example: conversation 1001 with body "Hi me" and one unread message gives "1001: Hi me
		// (1)"; with the badge hidden the bracket part is dropped.
		return ((TextView) v.findViewById(R.id.displayname)).getText() + ": " + ((TextView) v.findViewById(R.id.message_body)).getText()
				+ (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : "");
	}

	/** A message to 2002 and to the user's own number from the page's button: the one to 1001 comes back in, is listed
	 * unread with a notification, and opening it clears the count. */
	@Test
	public void ownMessageComesBackUnreadAndOpeningClearsIt() throws Exception {
		// fab2 on this page opens the new-message screen, which host.run() lets start and returns.
		tabs.messagesFragment.getView().findViewById(R.id.fab2).performClick();
		Activity a = host.run();
		type(a, R.id.add_edittext, "2002");
		// add_button adds 2002 as a recipient; 1001 is then left typed in the field, and both
		// receive the message, as the count of three below shows.
		click(host, a, R.id.add_button);
		type(a, R.id.add_edittext, "1001");
		type(a, R.id.text_box_input, "Hi me");
		click(host, a, R.id.send_button);
		assertTrue(host.current() == tabs);
		MessagingDBHelper db = new MessagingDBHelper(host.app);
		// The copy coming back to 1001 arrives asynchronously, so the test waits for the unread
		// count before checking the stores.
		assertTrue(AppHost.await(() -> db.getUnreadMsgCount() == 1));
		// Three messages: one to 2002, and for 1001 both the sent copy and the one that came back.
		assertEquals(3, messages(host, "1001").size() + messages(host, "2002").size());
		// Index 1 of 1001's messages is the copy that came back in, and the test expects it to
		// carry direction 0.
		assertEquals(0, messages(host, "1001").get(1).getMessageDirection());
		host.run();
		// Two conversations, with 1001 first and carrying the unread count.
		assertEquals(2, list().getCount());
		assertEquals("1001: Hi me (1)", row(0));
		assertEquals("2002: Hi me", row(1));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up notification 141; its content intent must open the details of 1001's
		// conversation.
		Notification n = shadowOf(nm).getNotification(141);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessagesDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("con_phone_number"));

		// Opening row 0 must mark its messages read and cancel notification 141.
		list().performItemClick(null, 0, 0);
		Activity details = host.run();
		assertTrue(details instanceof MessagesDetailsActivity);
		assertEquals(0, db.getUnreadMsgCount());
		assertNull(shadowOf(nm).getNotification(141));
		back(host);
		// Back on the list, the unread badge has gone from the row.
		assertEquals("1001: Hi me", row(0));
	}

	/** A long press deletes a conversation with its messages, once confirmed. */
	@Test
	public void longPressDeletesConversation() throws Exception {
		// Only 2002 is a recipient here, so the list holds one conversation.
		tabs.messagesFragment.getView().findViewById(R.id.fab2).performClick();
		Activity a = host.run();
		type(a, R.id.add_edittext, "2002");
		type(a, R.id.text_box_input, "Bye");
		click(host, a, R.id.send_button);
		back(host);
		assertEquals(1, list().getCount());
		// The listener is called directly with a null view, since only the position is needed.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the delete and the list refresh finish before counting.
		host.run();
		assertEquals(0, list().getCount());
		assertTrue(messages(host, "2002").isEmpty());
		// No trace of the message body is left on screen.
		assertFalse(host.screen().contains("Bye"));
	}

	/** A conversation at the top of the list, with a message at that time. */
	void conversation(MessagingDBHelper db, String number, String body, long time) {
		// Writes the conversation and its single message straight into the database, linking them
		// through the id from addConversation cast to int. It then broadcasts cicero_new_message
		// so the page reloads, and host.run() lets that reload finish.
		CicConversation c = new CicConversation();
		c.setContactNumber(number);
		CicMessage m = new CicMessage();
		m.setConversationID((int) db.addConversation(c));
		m.setContactNumber(number);
		m.setMessageBody(body);
		m.setTimeStamp(time);
		db.addMessage(m);
		host.app.sendBroadcast(new Intent("cicero_new_message"));
		host.run();
	}

	/** A new conversation listed while the delete question is open: the one pressed is deleted. */
	@Test
	public void deleteTakesThePressedConversationWhenTheListRefills() throws Exception {
		MessagingDBHelper db = new MessagingDBHelper(host.app);
		conversation(db, "2002", "Bye", 1000);
		// Long-presses row 0, which is 2002 at this point.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		// A newer conversation at time 2000 arrives while the dialog is open, so 3003 moves to row
		// 0 and 2002 to row 1; confirming must still delete 2002, leaving only 3003.
		conversation(db, "3003", "Hello", 2000);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals(1, list().getCount());
		assertEquals("3003: Hello", row(0));
	}
}
