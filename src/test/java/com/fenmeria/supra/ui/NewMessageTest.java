package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.CiceroServiceSupra.TMessageStatus;
import com.fenmeria.suprabase.R;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import com.fenmeria.supra.Device;

/** Job 25: a new message to a typed or picked number goes through the service to the engine and is shown as sent. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
	ProvisioningServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new ProvisioningServer();
		server.start();
		host = registered(server);
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/** A fresh install after registration: a connected Wi-Fi network, the contacts, the account's settings and the
	 * service started as the app starts it, registered with the engine stand-in. */
	static AppHost registered(ProvisioningServer server) throws Exception {
		AppHost host = new AppHost();
		Device.addContact("Alice Smith", false, "555-0101", Phone.TYPE_MOBILE);
		Device.addContact("Bob Jones", false, "555-0202", Phone.TYPE_HOME);
		host.signedIn(server.getBaseUrl());
		host.startService(new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE")
				.setComponent(new ComponentName(host.app, CiceroServiceSupra.class))
				.putExtra("default_file_path", AppHost.FILES));
		assertTrue(AppHost.await(ServiceInfo::getRegisteredState));
		return host;
	}

	/** Taps into the field (Robolectric's activity reports the focus only as told) and types. */
	static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);
		e.setText("");
		e.append(text);
	}

	static void click(AppHost host, Activity a, int id) {
		a.findViewById(id).performClick();
		host.run();
	}

	/** Back from the top screen; the host does not pause and resume the screen under it as Android does. */
	static void back(AppHost host) {
		host.current().onBackPressed();
		host.run();
		for (ActivityController<? extends Activity> c : host.activities) {
			if (c.get() == host.current()) {
				c.pause().resume();
			}
		}
		host.run();
	}

	static List<CicMessage> messages(AppHost host, String number) {
		CicConversation conv = new MessagingDBHelper(host.app).getConversationsForNumber(number);
		return conv == null ? new ArrayList<CicMessage>() : new MessagingDBHelper(host.app).getAllMessagesForConversationID(conv.getId());
	}

	static boolean all(AppHost host, String number, TMessageStatus state, int count) {
		List<CicMessage> list = messages(host, number);
		for (CicMessage m : list) {
			if (m.getMessageState() != state) {
				return false;
			}
		}
		return list.size() == count;
	}

	/** As from the conversations' button: a typed number, a body, send; the thread opens and shows it sent. */
	@Test
	public void typedNumberIsSentStoredAndShownAsSent() throws Exception {
		Activity a = host.launch(new Intent(host.app, NewMessageActivity.class));
		type(a, R.id.add_edittext, "2002");
		click(host, a, R.id.add_button);
		type(a, R.id.text_box_input, "Hello there");
		click(host, a, R.id.send_button);
		assertTrue(a.isFinishing());
		assertTrue(host.current() instanceof MessagesDetailsActivity);
		assertTrue(AppHost.await(() -> all(host, "2002", TMessageStatus.EMessageStatusSent, 1)));
		CicMessage m = messages(host, "2002").get(0);
		assertEquals("Hello there", m.getMessageBody());
		assertEquals(1, m.getMessageDirection());
		assertEquals("1001", m.getContactNumber());
		host.run();
		String screen = host.screen();
		assertTrue(screen, screen.contains("[Hello there]") && screen.contains("[" + m.getLocTimeStamp() + "]"));
	}

	/** A number completed from the contacts as its name is typed, and one picked in the contact picker: both get the
	 * message, each in its own conversation under the number without dashes, named as in the contacts. */
	@Test
	public void completedAndPickedNumbersGetTheMessage() throws Exception {
		Activity a = host.launch(new Intent(host.app, NewMessageActivity.class));
		type(a, R.id.add_edittext, "bo");
		AutoCompleteTextView to = (AutoCompleteTextView) a.findViewById(R.id.add_edittext);
		assertTrue(AppHost.await(() -> to.getAdapter().getCount() == 1));
		// the suggestions, which the framework shows only in a window Robolectric reports as visible
		to.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		click(host, a, R.id.add_button);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		host.run();
		assertEquals("Bob Jones and 1 more", ((TextView) a.findViewById(R.id.add_edittext)).getText().toString());
		type(a, R.id.text_box_input, "Lunch?");
		click(host, a, R.id.send_button);
		assertTrue(a.isFinishing());
		assertTrue(AppHost.await(() -> all(host, "5550202", TMessageStatus.EMessageStatusSent, 1)
				&& all(host, "5550101", TMessageStatus.EMessageStatusSent, 1)));
		assertEquals("Lunch?", messages(host, "5550101").get(0).getMessageBody());
	}

	/** Nothing goes out without a recipient (a hint), a body, or a registration (a notice); back with a body and no
	 * recipient asks before discarding it. */
	@Test
	public void nothingIsSentWithoutRecipientBodyOrRegistration() throws Exception {
		Activity a = host.launch(new Intent(host.app, NewMessageActivity.class));
		type(a, R.id.text_box_input, "Hello");
		click(host, a, R.id.send_button);
		assertEquals(a.getString(R.string.msg_pls_add_conctact), ShadowToast.getTextOfLatestToast());
		a.onBackPressed();
		AlertDialog discard = (AlertDialog) host.dialog();
		assertEquals(a.getString(R.string.msg_discard_msg), ((TextView) discard.findViewById(android.R.id.message)).getText().toString());
		discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		type(a, R.id.add_edittext, "2002");
		type(a, R.id.text_box_input, "");
		click(host, a, R.id.send_button);
		assertFalse(a.isFinishing());
		Device.wifi(host.app, false);
		assertTrue(AppHost.await(() -> !ServiceInfo.getRegisteredState()));
		type(a, R.id.text_box_input, "Hello");
		click(host, a, R.id.send_button);
		assertTrue(host.screen(), host.screen().contains(a.getString(R.string.sms_no_internet)));
		assertFalse(a.isFinishing());
		assertTrue(messages(host, "2002").isEmpty());
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			assertFalse("com.cicero.send.new.message".equals(i.getAction()));
		}
	}
}
