/*
 * Tests the About screen, reached from the settings fragment of the tab screen. Its header shows
 * the app name and version. Each of its three buttons opens a web screen with its own title and
 * bundled asset page, and back returns to the same About activity. Offline, the web screen loads
 * nothing, shows a dialog and finishes on OK. The Screens helper drives the app and is stopped
 * after each test.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.fenmeria.suprabase.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	/** The page the web screen loaded, or null if it shows none. */
	static String page(Activity web) {
		// Only the direct children of the content frame are searched, so a WebView nested deeper
		// gives null.
		ViewGroup content = (ViewGroup) web.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof WebView)
				return shadowOf((WebView) content.getChildAt(i)).getLastLoadedUrl();
		return null;
	}

	@Test
	public void aboutOpensTheWebPages() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		s.click(Screens.fragment(tabs, SettingsFragment.class), "app_about_screen");
		Activity about = s.waitFor(AboutActivity.class);
		assertTrue(s.host.screen(), s.host.screen().contains("[Supra] [Version 1.0.0]"));
		// buttons and pages are parallel arrays. Index i pairs a button with its expected title
		// and asset URL; for example, index 1 is the terms button with terms.html.
		int[] buttons = { R.id.btn_acknowledgements, R.id.btn_tandc, R.id.btn_aboutapp };
		String[][] pages = { { "Acknowledgements", "file:///android_asset/acknowledgements.html" },
				{ "Terms and conditions", "file:///android_asset/terms.html" },
				{ "Information", "file:///android_asset/information.html" } };
		for (int i = 0; i < buttons.length; i++) {
			about.findViewById(buttons[i]).performClick();
			Activity web = s.waitFor(WebActivity.class);
			assertEquals(pages[i][0], web.getTitle());
			assertEquals(pages[i][1], page(web));
			s.back(web);
			// assertSame checks that back finished the web screen and resumed the original About
			// instance, not a new one.
			assertSame(about, s.host.current());
		}
	}

	@Test
	public void offlineTheWebPageTellsAndCloses() throws Exception {
		s = new Screens();
		Activity tabs = s.start();
		s.click(Screens.fragment(tabs, SettingsFragment.class), "app_about_screen");
		Activity about = s.waitFor(AboutActivity.class);
		// The network goes off only after About is shown, so only the web screen meets the offline
		// state.
		s.offline();
		about.findViewById(R.id.btn_tandc).performClick();
		Activity web = s.waitFor(WebActivity.class);
		// Null means that no WebView was added to the content, so no page was loaded.
		assertNull(page(web));
		assertNotNull(s.host.dialog());
		s.ok();
		assertTrue(web.isFinishing());
		assertSame(about, s.host.current());
	}

	@Test
	@Config(qualifiers = "large")
	public void onATabletSetForModalDialogsAboutOpens() throws Exception {
		s = new Screens();
		s.host.settings().setValue("UseModalIncallDlg", "true");
		Activity tabs = s.start();
		s.click(Screens.fragment(tabs, SettingsFragment.class), "app_about_screen");
		s.waitFor(AboutActivity.class);
		assertTrue(s.host.screen(), s.host.screen().contains("[Supra] [Version 1.0.0]"));
	}
}
