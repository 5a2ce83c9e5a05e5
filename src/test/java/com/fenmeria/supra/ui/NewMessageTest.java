package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.supra.CiceroServiceSupra.TMessageStatus;
import com.fenmeria.suprabase.R;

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
		stop(host, server);
	}

	/** Ends the service (the host leaves it running into the next test) and the stand-in server. */
	static void stop(AppHost host, ProvisioningServer server) {
		for (ServiceController<? extends Service> c : host.services.values()) {
			c.destroy();
		}
		server.stop();
	}

	/** The device's contacts as its provider answers: Alice Smith, mobile 555-0101, and Bob Jones, home 555-0202;
	 * one row per number, by contact, number or data row. */
	public static class Contacts extends ContentProvider {
		static final Object[][] ROWS = { { 1L, "Alice Smith", "555-0101", 2 }, { 2L, "Bob Jones", "555-0202", 1 } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] cols = projection != null ? projection
					: new String[] { "_id", "contact_id", "display_name", "number", "type", "data1", "data2", "photo_thumb_uri" };
			MatrixCursor c = new MatrixCursor(cols);
			String last = uri.getLastPathSegment();
			boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
			for (Object[] r : ROWS) {
				if (lookup ? !last.replaceAll("\\D", "").equals(((String) r[2]).replaceAll("\\D", ""))
						: last.matches("\\d+") && !last.equals(r[0].toString())) {
					continue;
				}
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String col = cols[i];
					row[i] = col.endsWith("_id") || col.equals("has_phone_number") ? r[0] : col.equals("display_name") ? r[1]
							: col.matches("number|data1") ? r[2] : col.matches("type|data2") ? r[3] : null;
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A fresh install after registration: a connected Wi-Fi network, the contacts, the account's settings and the
	 * service started as the app starts it, registered with the engine stand-in. */
	static AppHost registered(ProvisioningServer server) throws Exception {
		AppHost host = new AppHost();
		android.provider.Settings.Secure.putString(host.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				"a1b2c3d4e5f60718");
		wifi(host.app, true);
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		host.signedIn(server.getBaseUrl());
		host.startService(new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE")
				.setComponent(new ComponentName(host.app, CiceroServiceSupra.class))
				.putExtra("default_file_path", AppHost.FILES));
		assertTrue(await(ServiceInfo::getRegisteredState));
		return host;
	}

	/** A connected Wi-Fi network, or none. */
	static void wifi(Context app, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setNetworkId(connected ? 1 : -1);
		shadowOf(wifi).setSSID("\"home\"");
		shadowOf(wifi).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/** Waits in real time for the engine's callbacks, running the main looper, up to 15 s. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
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
		assertTrue(await(() -> all(host, "2002", TMessageStatus.EMessageStatusSent, 1)));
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
		assertTrue(await(() -> to.getAdapter().getCount() == 1));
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
		assertTrue(await(() -> all(host, "5550202", TMessageStatus.EMessageStatusSent, 1)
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
		wifi(host.app, false);
		assertTrue(await(() -> !ServiceInfo.getRegisteredState()));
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
