/*
 * Robolectric tests of the tab screen. Each test builds a fresh Screens fixture, seeds settings,
 * server accounts or the messaging database, starts the activity, and checks its pager, tab bar
 * and navigation drawer; tearDown stops the fixture afterwards. row reads a drawer row the way the
 * user sees it. drawerTo taps a row, then checks four things: the same activity is still in front,
 * the drawer has closed, the pager is on the expected page and the tapped row stays checked.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.GlobalData;

@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {
	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	/** The texts of the drawer row. */
	static String row(ListView drawer, int i) {
		StringBuilder sb = new StringBuilder();
		// A fresh view is asked for, with no view to reuse, so it shows the adapter's current
		// data. Only visible TextViews are joined, each followed by a space, so "History" and "(3
		// missed)" give "History (3 missed)" and a hidden label adds nothing.
		ViewGroup v = (ViewGroup) drawer.getAdapter().getView(i, null, drawer);
		for (int j = 0; j < v.getChildCount(); j++)
			if (v.getChildAt(j) instanceof TextView && v.getChildAt(j).getVisibility() == View.VISIBLE)
				sb.append(((TextView) v.getChildAt(j)).getText()).append(' ');
		// trim drops the space after the last text; a row with no visible text gives "".
		return sb.toString().trim();
	}

	/** Opens the drawer with the action bar's home button and taps the row; checks the page it shows. */
	void drawerTo(Activity a, int row, int page) {
		ListView drawer = s.drawer(a, row);
		assertSame(a, s.host.current());
		// The drawer sits on the start edge, and tapping a row must also close it.
		assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
		assertEquals(page, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(row, drawer.getCheckedItemPosition());
	}

	@Test
	public void tabScreenShowsPagesTabsAndDrawer() throws Exception {
		s = new Screens();
		// The counter of 3 shows as "(3 missed)" in the History row checked below.
		GlobalData.COUNTER = 3;
		// A conversation with 2 unread and one "hello" message gives the "Messages (2 new)" row
		// and the "[hello]" text on screen.
		MessagingDBHelper db = new MessagingDBHelper(s.host.app);
		CicConversation c = new CicConversation();
		c.setContactNumber("1002");
		c.setUnread(2);
		CicMessage m = new CicMessage();
		// addConversation returns the new row id as a long, narrowed to the int the message keeps.
		m.setConversationID((int) db.addConversation(c));
		m.setContactNumber("1002");
		m.setMessageBody("hello");
		m.setTimeStamp(System.currentTimeMillis());
		db.addMessage(m);
		// The data is seeded before the screen starts, and the first screen dump already expects
		// it.
		Activity a = s.start();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// With messaging on there are four pages; the test without messaging expects three.
		assertEquals(4, pager.getAdapter().getCount());
		String screen = s.host.screen();
		for (String t : new String[] { "[Favourites]", "[Missed]", "[hello]", "[Use mobile data]" })
			assertTrue(screen, screen.contains(t));
		assertEquals("Contacts", ((TextView) a.findViewById(R.id.tab1_text)).getText().toString());
		// The third tab maps to page index 2, titled "Messages".
		a.findViewById(R.id.tab3).performClick();
		s.host.run();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Messages", a.getTitle());

		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		assertEquals(8, drawer.getAdapter().getCount());
		// Only rows 3 and 4 carry counts; their labels come from the seeded counter and
		// conversation.
		assertEquals("History (3 missed)", row(drawer, 3));
		assertEquals("Messages (2 new)", row(drawer, 4));
		// Drawer rows 2, 3, 4 and 6 map to pages 0, 1, 2 and 3; row 0 opens a separate activity
		// instead.
		drawerTo(a, 2, 0);
		drawerTo(a, 3, 1);
		drawerTo(a, 4, 2);
		drawerTo(a, 6, 3);
		drawer.performItemClick(null, 0, 0);
		s.waitFor(AboutActivity.class);
		// Going back from AboutActivity must bring back the same tab screen instance, not a new
		// one.
		s.back(s.host.current());
		assertSame(a, s.host.current());

		// a dial or tab intent to the running screen
		s.host.startActivity(new Intent(s.host.app, TabScreenActivity.class).putExtra("tab_screen_num", 1));
		s.host.run();
		// The intent reaches the running instance, and its tab_screen_num of 1 moves the pager to
		// page 1.
		assertSame(a, s.host.current());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void withoutMessagingTheDrawerRowsReachTheirPages() throws Exception {
		s = new Screens();
		// the operator's provisioning turns messaging off
		s.server.getAccounts().setProperty("190001010000.config.MessagingEnabled", "false");
		// Messaging is turned off both in the server's provisioning and in the local settings.
		s.host.settings().setValue("MessagingEnabled", "false");
		Activity a = s.start();
		// Without messaging there are three pages and the messages tab is hidden.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.tab3).getVisibility());
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// Row 5 becomes Settings, while rows 2 and 3 still reach pages 0 and 1.
		assertEquals("Settings", row(drawer, 5));
		drawerTo(a, 3, 1);
		drawerTo(a, 2, 0);
		drawer.performItemClick(null, 5, 5);
		s.waitFor(SettingsActivityNew.class);
	}

	/** Waits for the registered state and for the keypad's dial to follow it: the broadcast that updates the keypad
	 * comes from the engine's thread after the state is set. */
	void waitRegistered(boolean registered, View dial) {
		// Both conditions are polled together, so the dial's state is read only after the
		// broadcast has reached the keypad.
		s.host.until(() -> ServiceInfo.getRegisteredState() == registered && dial.isEnabled() == registered);
		assertEquals(registered, ServiceInfo.getRegisteredState());
	}

	@Test
	public void tabScreenCHShowsTheRegisteredStateOnItsKeypad() throws Exception {
		s = new Screens();
		// On Wi-Fi, with DisableCallActionIfNotOnline set, the dial is enabled only while
		// registered.
		s.network(ConnectivityManager.TYPE_WIFI);
		s.host.settings().setValue("DisableCallActionIfNotOnline", "true");
		s.settingsFragmentCH();
		s.host.launch(new Intent(s.host.app, TabScreenActivityCH.class));
		Activity a = s.waitFor(TabScreenActivityCH.class);
		assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(s.host.screen().contains("[Change web password]"));
		Screens.fragment(a, SettingsFragmentCH.class);
		// In this variant row 4 is "Phone" and leads to page 2.
		assertEquals("Phone", row((ListView) a.findViewById(R.id.left_drawer), 4));
		drawerTo(a, 4, 2);
		// the app has started the service: once registered, the keypad can call
		View dial = a.findViewById(R.id.keypad_dial);
		waitRegistered(true, dial);
		assertTrue(dial.isEnabled());
		// Going offline drops the registration, and the dial follows it to disabled.
		s.offline();
		waitRegistered(false, dial);
		assertFalse(dial.isEnabled());
		drawerTo(a, 6, 3);
	}

	/** Not signed in, with the drawer on: the tab screen starts without its pages. */
	@Test
	public void tabScreenStartsWhenNotSignedIn() throws Exception {
		s = new Screens();
		s.host.settings().setAuthenticated(false);
		Activity a = s.host.launch(new Intent(s.host.app, TabScreenActivity.class));
		assertSame(a, s.host.current());
		// Without a sign-in the screen starts but has no pager.
		assertNull(a.findViewById(R.id.pager));
	}
}
