package com.fenmeria.supra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.fenmeria.supra.ui.TabScreenActivity;

import java.net.InetAddress;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the device gives the app and Robolectric leaves out: the contacts and call log providers, an
 * Android ID and a Wi-Fi network. The host installs them on a fresh install.
 */
public class Device {

	/** The device's providers and Android ID. */
	public static void install(Application app) {
		Robolectric.buildContentProvider(Provider.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(Provider.class).create(CallLog.AUTHORITY);
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				"a1b2c3d4e5f60718");
	}

	/** The device's Wi-Fi network, connected or not, as ConnectivityManager and WifiManager report it. */
	public static void wifi(Application app, boolean connected) {
		network(app, ConnectivityManager.TYPE_WIFI, connected);
	}

	/** The device's network of that type (ConnectivityManager.TYPE_*), connected or not; Wi-Fi with an address and a signal. */
	public static void network(Application app, int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifiInfo).setNetworkId(connected ? 1 : -1);
		shadowOf(wifiInfo).setSSID("home");
		shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
		shadowOf(wifiInfo).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/** The tab screen as the app reaches it from its launcher. */
	public static TabScreenActivity tabs(AppHost host) {
		host.launch(AppHost.launcherIntent());
		host.until(() -> host.current() instanceof TabScreenActivity);
		return (TabScreenActivity) host.current();
	}

	/** The first view of the given class in the tree under v, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Adds a contact with one phone number per pair of (number, type) and returns its id. */
	public static long addContact(String name, boolean starred, Object... numbersAndTypes) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("starred", starred ? 1 : 0);
		v.put("lookup", "key-" + name);
		long id = Long.parseLong(cr.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			v = new ContentValues();
			v.put("contact_id", id);
			v.put("data1", (String) numbersAndTypes[i]);
			v.put("data2", (Integer) numbersAndTypes[i + 1]);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	/**
	 * The contacts and call log providers, as the app's queries see them: SQLite tables under the
	 * ContactsContract and CallLog.Calls column names, selections and sort orders passed through. Paths:
	 * contacts, contacts/<id>, contacts/lookup/<key>, data (rows), data/phones (rows joined with their
	 * contact), phone_lookup/<number>, calls.
	 */
	public static class Provider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 1, "
					+ "starred INTEGER DEFAULT 0, lookup TEXT, photo_id INTEGER, photo_file_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)");
			String join = " FROM data JOIN contacts ON contacts._id = contact_id";
			db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, data2, data3, display_name, starred, lookup, "
					+ "photo_thumb_uri" + join);
			db.execSQL("CREATE VIEW phone_lookup AS SELECT contacts._id AS _id, display_name, data1 AS number, data2 AS type, "
					+ "data3 AS label, starred, lookup, photo_thumb_uri" + join);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, "
					+ "name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER, presentation INTEGER DEFAULT 1)");
			return true;
		}

		/** The table of a path, and for a path naming one row the column and value that pick it. */
		private static String[] where(Uri uri) {
			List<String> s = uri.getPathSegments();
			String last = uri.getLastPathSegment();
			if (s.get(0).equals("data")) {
				return new String[] { s.size() == 1 ? "data" : "phones" };
			} else if (s.get(0).equals("phone_lookup")) {
				return new String[] { "phone_lookup", "number", last };
			} else if (s.get(0).equals("contacts") && s.size() > 1) {
				return new String[] { "contacts", s.size() == 3 ? "lookup" : "_id", last };
			}
			return new String[] { s.get(0) };
		}

		private static String selection(String[] w, String selection) {
			return w.length == 1 ? selection : w[1] + "=?";
		}

		private static String[] args(String[] w, String[] args) {
			return w.length == 1 ? args : new String[] { w[2] };
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] w = where(uri);
			Cursor c = db.query(w[0], projection, selection(w, selection), args(w, selectionArgs), null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(where(uri)[0], null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			String[] w = where(uri);
			int n = db.update(w[0], values, selection(w, selection), args(w, selectionArgs));
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			String[] w = where(uri);
			int n = db.delete(w[0], selection(w, selection), args(w, selectionArgs));
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
