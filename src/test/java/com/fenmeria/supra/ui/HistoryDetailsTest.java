/*
 * Tests the details screen of a history entry. A host is signed in against a fresh provisioning
 * server, calls are written to a call log through the content resolver, and openNewestEntry opens
 * the first row of the history page and reads the details list. The rows come back as "number
 * duration" strings, so a test can compare the whole list as one string. One test uses the system
 * call log; the other sets CallLogStorage to 1 so entries come from the app's own store.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmeria.callloglib.CiceroCallLogsCP;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.Device;
import com.fenmeria.suprabase.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: the details of a history entry, opened from the history page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDetailsTest {
	AppHost host;
	ProvisioningServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		server = new ProvisioningServer();
		server.start();
		host.signedIn(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The entry's date is now minus ago milliseconds, so a smaller ago makes a newer entry, and
	 * the newest entry is the one the tests open.
	 */
	void logCall(Uri store, String number, int type, int duration, long ago) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.DATE, System.currentTimeMillis() - ago);
		v.put(Calls.TYPE, type);
		v.put(Calls.DURATION, duration);
		host.app.getContentResolver().insert(store, v);
	}

	/** Opens the details of the history's newest entry; returns their list of calls as "number duration". */
	List<String> openNewestEntry() {
		TabScreenActivity tabs = Device.tabs(host);
		// Fails the test unless ServiceInfo reports the app registered.
		assertTrue(host.until(ServiceInfo::getRegisteredState));
		// Page 1 of the tab pager is the history page.
		tabs.mViewPager.setCurrentItem(1);
		host.run();
		ListView history = tabs.historyFragment.myView;
		// Clicks row 0 with its view and item id, as a tap on the list would pass them.
		history.performItemClick(history.getChildAt(0), 0, history.getAdapter().getItemId(0));
		host.run();
		ListView calls = (ListView) ((HistoryDetailsActivity) host.current()).findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		ListAdapter a = calls.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			android.view.View row = a.getView(i, null, calls);
			rows.add(ContactDetailsTest.text(row, R.id.number) + " " + ContactDetailsTest.text(row, R.id.duration));
		}
		return rows;
	}

	@Test
	public void showsTheCallsOfTheNumberItsContactAndCallsBack() {
		long anna = Device.addContact("Anna", false, "+46701000002", Phone.TYPE_MOBILE);
		logCall(Calls.CONTENT_URI, "+46701000002", Calls.OUTGOING_TYPE, 65, 60000);
		logCall(Calls.CONTENT_URI, "+46317000000", Calls.INCOMING_TYPE, 3, 30000);
		logCall(Calls.CONTENT_URI, "+46701000002", Calls.MISSED_TYPE, 0, 1000);
		// The newest entry is the missed call of one second ago to Anna's number, so its details
		// list both calls of that number, newest first: 0:00:00, then 65 seconds shown as 0:01:05;
		// the call from +46317000000 is left out.
		assertEquals("[+46701000002 0:00:00, +46701000002 0:01:05]", openNewestEntry().toString());
		HistoryDetailsActivity details = (HistoryDetailsActivity) host.current();
		assertEquals("Anna", ContactDetailsTest.text(details.getWindow().getDecorView(), R.id.recent_details_name));

		details.findViewById(R.id.recent_view_contact).performClick();
		Intent contact = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ContactsDetailsActivity.class.getName(), contact.getComponent().getClassName());
		// The contact intent carries the id that addContact returned.
		assertEquals(anna, contact.getLongExtra("contactID", -1));

		details.findViewById(R.id.recent_detail_call).performClick();
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
		// Call back opens the in-call screen for the same number.
		assertEquals("+46701000002", call.getStringExtra("otherPartyNumber"));
	}

	/** With the app's own store, from an entry of a number that is no contact: the contact icon offers to add it. */
	@Test
	public void showsAnUnknownNumbersCallsFromTheAppsOwnStoreAndOffersToAddIt() {
		// With CallLogStorage 1 the history reads the app's own store, so only the 3-second call
		// shows even though the system log holds a newer 9-second one.
		host.settings().setValue("CallLogStorage", "1");
		logCall(CiceroCallLogsCP.CONTENT_URI, "+46317000000", Calls.INCOMING_TYPE, 3, 30000);
		logCall(Calls.CONTENT_URI, "+46317000000", Calls.INCOMING_TYPE, 9, 1000);
		assertEquals("[+46317000000 0:00:03]", openNewestEntry().toString());

		host.current().findViewById(R.id.recent_view_contact).performClick();
		// Item 0 of the contact dialog must lead to ACTION_INSERT with the number as the phone
		// extra.
		shadowOf((AlertDialog) host.dialog()).clickOnItem(0);
		Intent add = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("+46317000000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
