package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowNetworkInfo;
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
		server.stop();
	}

	/** The device's contacts as its provider answers: one contact, Alice Smith, mobile 555-0101. */
	public static class Contacts extends ContentProvider {
		static final Object[] ALICE = { 1L, "Alice Smith", "555-0101", 2 };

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
			if (lookup ? last.replaceAll("\\D", "").equals("5550101") : !last.matches("\\d+") || last.equals("1")) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String col = cols[i];
					row[i] = col.endsWith("_id") || col.equals("has_phone_number") ? ALICE[0] : col.equals("display_name")
							? ALICE[1] : col.matches("number|data1") ? ALICE[2] : col.matches("type|data2") ? ALICE[3] : null;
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
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setNetworkId(1);
		shadowOf(wifi).setSSID("\"home\"");
		shadowOf(wifi).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		host.signedIn(server.getBaseUrl());
		host.startService(new Intent("com.fenmeria.supra.CiceroServiceSupra.SERVICE")
				.setComponent(new ComponentName(host.app, CiceroServiceSupra.class))
				.putExtra("default_file_path", AppHost.FILES));
		assertTrue(await(ServiceInfo::getRegisteredState));
		return host;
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
		e.setText(text);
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
}
