/*
 * Checks that the ringtone chosen in RingtoneSelectorActivity is saved and shown again when the
 * screen reopens. The Media provider, registered under the MediaStore authority, supplies three
 * internal ringtones, and ShadowMediaPlayer is given media info so the tones can be played.
 * checkedRow finds the selected row by the drawable each row's image was created from, and list
 * finds the tone list as the content view's second child.
 */
package com.fenmeria.supra.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.RingtoneHelper;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Row i carries media id i + 1, so Bells is 1, Chimes 2 and Marimba 3.
	 */
	static final String[] TONES = { "Bells", "Chimes", "Marimba" };

	/** The phone's media store with its ringtones (Robolectric has none). */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Any URI outside internal audio yields an empty cursor that still has the requested
			// columns.
			if (!uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()))
				return c;
			for (int i = 0; i < TONES.length; i++) {
				// The internal audio URI has three path segments; a fourth is a media id, so e.g.
				// a URI ending in /2 returns only Chimes.
				if (uri.getPathSegments().size() > 3 && Long.parseLong(uri.getLastPathSegment()) != i + 1)
					continue;
				Object[] row = new Object[projection.length];
				for (int j = 0; j < row.length; j++)
					row[j] = projection[j].equals(MediaStore.Audio.Media._ID) ? (Object) (i + 1) : TONES[i];
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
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

	Screens s;

	@After
	public void tearDown() {
		s.stop();
	}

	/** The ringtone list, with the row the check mark is on. */
	static int checkedRow(ListView list) {
		// Stays -1 when no row shows the mark; with several marked rows the last one wins.
		int checked = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ImageView mark = (ImageView) row.findViewById(R.id.ringtone_selector_cell_image);
			if (shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.btn_radio_on_focused_holo_dark)
				checked = i;
		}
		return checked;
	}

	static ListView list(Activity a) {
		return (ListView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
	}

	@Test
	public void theChosenRingtonePersists() throws Exception {
		s = new Screens();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// and its media player plays them
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity a = s.host.launch(new android.content.Intent(s.host.app, RingtoneSelectorActivity.class));
		String screen = s.host.screen();
		assertTrue(screen, screen.contains("[Bells] [Chimes] [Marimba]"));
		ListView list = list(a);
		// With nothing chosen yet, the first tone carries the mark.
		assertEquals(0, checkedRow(list));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		s.host.run();
		// The stored selection is the row index, so Chimes in row 1 is saved as 1.
		assertEquals(1, s.host.settings().getSelectedRingtone());
		assertEquals(1, checkedRow(list));
		s.back(a);

		a = s.host.launch(new android.content.Intent(s.host.app, RingtoneSelectorActivity.class));
		// A new screen reads the saved choice back, and RingtoneHelper returns the same tone.
		assertEquals(1, checkedRow(list(a)));
		assertEquals("Chimes", RingtoneHelper.GetInstance(a).getRingTone().getName());
	}
}
