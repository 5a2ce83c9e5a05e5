/*
 * Robolectric tests of the contacts page of the tab screen, built from contacts added to the
 * device. Each test turns Wi-Fi off on the device and signs the host in against a fresh
 * provisioning server. Afterwards it closes the host and stops the server. rows() flattens a
 * list's adapter into bracketed section titles and contact names, so a whole list compares as one
 * string. One test checks sections, the action bar search, the favourites list and the service's
 * list of numbers. The other recreates the tab screen and checks that the page comes back.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenmeria.contacts.EntryItem;
import com.fenmeria.contacts.SectionItem;
import com.fenmeria.stubs.provisioning.ProvisioningServer;
import com.fenmeria.supra.AppHost;
import com.fenmeria.supra.Device;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the contacts page of the tab screen, from the device's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	AppHost host;
	ProvisioningServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Device.wifi(host.app, false);
		server = new ProvisioningServer();
		server.start();
		host.signedIn(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/** The rows of a list: section titles as "[X]", contacts by name. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// Any item that is not a SectionItem is cast to EntryItem, so an adapter must hold
			// only these two kinds.
			rows.add(item instanceof SectionItem ? "[" + ((SectionItem) item).getTitle() + "]" : ((EntryItem) item).title);
		}
		return rows;
	}

	@Test
	public void listsContactsUnderLetterSectionsWithFavouritesApartAndSearches() {
		// The names mix case and include one starting with a digit. The expected order puts 3M
		// under #, and then adam before Anna under A regardless of case.
		Device.addContact("Bob", false, "+46701000003", Phone.TYPE_MOBILE, "0800900", Phone.TYPE_CUSTOM);
		Device.addContact("adam", true, "+46701000001", Phone.TYPE_HOME);
		Device.addContact("3M", false, "0800300", Phone.TYPE_WORK);
		Device.addContact("Anna", true, "+46701000002", Phone.TYPE_MOBILE);
		TabScreenActivity tabs = Device.tabs(host);
		ContactsFragment contacts = tabs.contactsFragment;
		String all = "[[#], 3M, [A], adam, Anna, [B], Bob]";
		assertEquals(all, rows(contacts.myView).toString());

		// the search of the action bar
		tabs.findViewById(R.id.action_search).performClick();
		host.run();
		SearchView search = Device.find(tabs.getWindow().getDecorView(), SearchView.class);
		EditText query = (EditText) search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		// The query "an" keeps only Anna. Sections left with no match, B here, drop out along with
		// their title.
		query.setText("an");
		assertEquals("[[A], Anna]", rows(contacts.myView).toString());
		// Closing the search restores the full list.
		search.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
		host.run();
		assertEquals(all, rows(contacts.myView).toString());

		// favourites: the starred contacts, without sections, searched apart
		contacts.btnFavs.performClick();
		// Favourites show only starred contacts (adam and Anna), with no section rows.
		assertEquals(View.VISIBLE, contacts.lViewFav.getVisibility());
		assertEquals("[adam, Anna]", rows(contacts.lViewFav).toString());
		query.setText("ad");
		// The query filters the favourites list, and the main list keeps every row.
		assertEquals("[adam]", rows(contacts.lViewFav).toString());
		assertEquals(all, rows(contacts.myView).toString());

		// the service's list of numbers, which completes recipients, labels each number by its type
		List<String> numbers = new ArrayList<String>();
		// The service fills its list in the background. Five numbers are expected because Bob has
		// two.
		assertTrue(host.until(() -> CiceroServiceSupra.gPeopleList.getFilterList().size() == 5));
		for (Map<String, String> n : CiceroServiceSupra.gPeopleList.getFilterList()) {
			numbers.add(n.get("Name") + " " + n.get("Phone") + " " + n.get("Type"));
		}
		Collections.sort(numbers);
		// Each number appears with its contact's name and a type label. Bob's custom-type number
		// has an empty label. String order puts "3" before uppercase and uppercase before
		// lowercase, so adam sorts last.
		assertEquals("[3M 0800300 Work, Anna +46701000002 Mobile, Bob +46701000003 Mobile, Bob 0800900 , adam +46701000001 Home]",
				numbers.toString());
	}

	/** A configuration change makes the tab screen again; the contacts page comes back with it. */
	@Test
	public void contactsPageComesBackWhenTheTabScreenIsMadeAgain() {
		Device.addContact("Anna", true, "+46701000002", Phone.TYPE_MOBILE);
		Device.tabs(host);
		// The last activity in the host's list is the tab screen, and it is recreated.
		host.activities.get(host.activities.size() - 1).recreate();
		host.run();
		assertTrue(host.screen(), host.current() instanceof TabScreenActivity && host.screen().contains("[Anna]"));
	}
}
