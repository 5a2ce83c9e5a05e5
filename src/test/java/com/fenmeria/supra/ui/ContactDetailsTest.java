/*
 * Robolectric test of a contact's details screen. Each test signs the host in against a freshly
 * started provisioning server and stops the server after. The test adds a contact with two numbers
 * to the device and opens it from the contacts page. It checks the listed numbers and their types,
 * then follows the star, the message button and the call button to the state or screen each leads
 * to. Two helpers read a row's TextView text and a contact's starred flag from the contacts
 * provider.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** Job 20: a contact's details, opened from the contacts page. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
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
	 * Shared with the call history test. The view found by id is cast to TextView, so the id must
	 * name one.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the single contact row by id. STARRED is 1 for a favourite and 0 otherwise.
	 */
	boolean starred(long id) {
		Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null, null, null);
		c.moveToFirst();
		return c.getInt(c.getColumnIndex(Contacts.STARRED)) == 1;
	}

	@Test
	public void showsNumbersAndCallsMessagesAndStars() {
		long anna = Device.addContact("Anna", false, "+46701000002", Phone.TYPE_MOBILE, "08-123456", Phone.TYPE_HOME);
		TabScreenActivity tabs = Device.tabs(host);
		// Waits until the service is registered before the contact is opened.
		assertTrue(host.until(ServiceInfo::getRegisteredState));
		ContactsFragment contacts = tabs.contactsFragment;
		// Position 1 is clicked because position 0 of the contacts list holds the section title
		// "[A]".
		contacts.myView.performItemClick(contacts.myView.getChildAt(1), 1, 1);
		host.run();
		ContactsDetailsActivity details = (ContactsDetailsActivity) host.current();
		assertEquals("Anna", text(details.getWindow().getDecorView(), R.id.contact_details_name));
		ListView numbers = (ListView) details.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Only rows laid out as children of the list are read. Both numbers fit, giving two rows.
		for (int i = 0; i < numbers.getChildCount(); i++) {
			rows.add(text(numbers.getChildAt(i), R.id.contact_detail_number) + " " + text(numbers.getChildAt(i), R.id.contact_detail_type));
		}
		assertEquals("[+46701000002 Mobile, 08-123456 Home]", rows.toString());

		// the star marks the contact a favourite, and the contacts page shows it there
		details.findViewById(R.id.imageView1).performClick();
		// The flag is stored at once. The contacts page's favourites list shows it after
		// host.run().
		assertTrue(starred(anna));
		host.run();
		assertEquals("[Anna]", ContactsTest.rows(contacts.lViewFav).toString());

		// message: a new message to the number, as there is no conversation with it
		numbers.getChildAt(1).findViewById(R.id.contact_detail_sms).performClick();
		// The started intent is taken from the application's record of launched activities and is
		// not run.
		Intent message = shadowOf(host.app).getNextStartedActivity();
		assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("08-123456", message.getStringExtra("com.cicero.message.number"));

		// call: the in-call screen dials the number without its dashes
		numbers.getChildAt(1).findViewById(R.id.contact_detail_call).performClick();
		host.run();
		InCallActivity call = (InCallActivity) host.current();
		// The number 08-123456 reaches the in-call screen as 08123456.
		assertEquals("08123456", call.getIntent().getStringExtra("otherPartyNumber"));
	}
}
