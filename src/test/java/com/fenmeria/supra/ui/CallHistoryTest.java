package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmeria.callloglib.CiceroCallLogsCP;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.Device;
import com.fenmeria.suprabase.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: calls are written to the log when they end; the history page lists, filters, deletes and clears. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
	AppHost host;
	ProvisioningServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		server = new ProvisioningServer();
		server.start();
		host.signedIn(server.getBaseUrl());
		// incoming calls are not to alert: the service rejects them, as missed
		UserSettings.Initialize(host.app);
		UserSettings.setAlertIncoming(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The log's rows, newest first: "type number name duration new". */
	List<String> log(Uri store) {
		List<String> rows = new ArrayList<String>();
		Cursor c = host.app.getContentResolver().query(store, null, null, null, Calls.DEFAULT_SORT_ORDER);
		while (c.moveToNext()) {
			rows.add(c.getInt(c.getColumnIndex(Calls.TYPE)) + " " + c.getString(c.getColumnIndex(Calls.NUMBER)) + " "
					+ c.getString(c.getColumnIndex(Calls.CACHED_NAME)) + " " + c.getInt(c.getColumnIndex(Calls.DURATION)) + " "
					+ c.getInt(c.getColumnIndex(Calls.NEW)));
		}
		c.close();
		return rows;
	}

	/** The history's rows as shown: the day header where a day starts, name, number. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			View header = row.findViewById(R.id.header);
			rows.add((header == null ? "" : ContactDetailsTest.text(row, R.id.header) + ": ") + ContactDetailsTest.text(row, R.id.displayname)
					+ " " + ContactDetailsTest.text(row, R.id.number));
		}
		return rows;
	}

	/** A call to the user's own number, placed from the contact's details: it rings and ends, then comes back in
	 * and is rejected as missed. Returns the tab screen showing the history page. */
	TabScreenActivity callOneself(Uri store) {
		Device.addContact("Me", false, "1001", Phone.TYPE_MOBILE);
		TabScreenActivity tabs = Device.tabs(host);
		assertTrue(host.until(ServiceInfo::getRegisteredState));
		tabs.contactsFragment.myView.performItemClick(tabs.contactsFragment.myView.getChildAt(1), 1, 1);
		host.run();
		ListView numbers = (ListView) host.current().findViewById(android.R.id.list);
		numbers.getChildAt(0).findViewById(R.id.contact_detail_call).performClick();
		assertTrue(host.until(() -> log(store).size() == 2 && host.current() instanceof ContactsDetailsActivity));
		host.current().onBackPressed();
		tabs.mViewPager.setCurrentItem(1);
		host.run();
		return tabs;
	}

	@Test
	public void callsEndInTheNativeLogAndTheHistoryFiltersDeletesAndClears() throws Exception {
		TabScreenActivity tabs = callOneself(Calls.CONTENT_URI);
		assertEquals("[3 1001 Me 0 1, 2 1001 Me 0 0]", log(Calls.CONTENT_URI).toString());
		assertEquals(0, log(CiceroCallLogsCP.CONTENT_URI).size());

		HistoryFragment history = tabs.historyFragment;
		assertEquals("[Today: Me 1001, Me 1001]", rows(history.myView).toString());
		history.btnMissed.performClick();
		host.run();
		assertEquals(1, history.myView.getAdapter().getCount());
		history.btnAll.performClick();
		host.run();
		assertEquals(2, history.myView.getAdapter().getCount());

		// long press, "Delete" (Call is offered first, as the user is registered)
		ListView list = history.myView;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertEquals(host.app.getString(R.string.call), ((AlertDialog) host.dialog()).getListView().getAdapter().getItem(0));
		shadowOf((AlertDialog) host.dialog()).clickOnItem(1);
		host.run();
		assertEquals("[2 1001 Me 0 0]", log(Calls.CONTENT_URI).toString());
		assertEquals(1, list.getAdapter().getCount());

		// the menu's "Clear history", confirmed
		shadowOf(tabs).clickMenuItem(Menu.FIRST + 1);
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals(0, log(Calls.CONTENT_URI).size());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void callsEndInTheAppsOwnLogWhenItIsTheStore() throws Exception {
		host.settings().setValue("CallLogStorage", "1");
		TabScreenActivity tabs = callOneself(CiceroCallLogsCP.CONTENT_URI);
		assertEquals("[3 1001 Me 0 1, 2 1001 Me 0 0]", log(CiceroCallLogsCP.CONTENT_URI).toString());
		assertEquals(0, log(Calls.CONTENT_URI).size());
		assertEquals("[Today: Me 1001, Me 1001]", rows(tabs.historyFragment.myView).toString());
	}

	/** Unregistered with calls then disabled: the long-press menu lacks "Call" and its "Delete" deletes. Day headers
	 * name today and yesterday only in this year. */
	@Test
	public void historyOfOtherDaysAndItsMenuWithoutCall() throws Exception {
		Device.wifi(host.app, false);
		host.settings().setValue("DisableCallActionIfNotOnline", "true");
		// today, yesterday, and the same two days of the year a year before
		for (int i = 0; i < 4; i++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -(i % 2));
			if (i >= 2) {
				int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
				c.add(Calendar.YEAR, -1);
				c.set(Calendar.DAY_OF_YEAR, dayOfYear);
			}
			ContentValues v = new ContentValues();
			v.put(Calls.NUMBER, "+46311234");
			v.put(Calls.DATE, c.getTimeInMillis());
			v.put(Calls.TYPE, Calls.INCOMING_TYPE);
			host.app.getContentResolver().insert(Calls.CONTENT_URI, v);
		}
		TabScreenActivity tabs = Device.tabs(host);
		tabs.mViewPager.setCurrentItem(1);
		host.run();
		ListView list = tabs.historyFragment.myView;
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.get(0).startsWith("Today: "));
		assertTrue(rows.toString(), rows.get(1).startsWith("Yesterday: "));
		assertTrue(rows.toString(), !rows.get(2).startsWith("Today") && !rows.get(3).startsWith("Yesterday"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertEquals(host.app.getString(R.string.call_logs_delete_item), ((AlertDialog) host.dialog()).getListView().getAdapter().getItem(0));
		shadowOf((AlertDialog) host.dialog()).clickOnItem(0);
		host.run();
		assertEquals(3, log(Calls.CONTENT_URI).size());
		assertTrue(host.current() instanceof TabScreenActivity);
	}
}
