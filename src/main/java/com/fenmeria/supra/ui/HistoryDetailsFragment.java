/*
 * Shows the call history for one phone number: a header with the contact's name, number and
 * avatar, buttons to call, message or video-call that number, and a list of past calls.
 * onCreateView inflates the layout and hands it to onCreate2, which loads settings, starts the
 * loader, resolves the number, wires the buttons and runs a contacts lookup. That lookup fills
 * contactID, fav, label and labelType as side effects, and the view-contact button reads them
 * later. The loader queries either the platform call log or a custom provider, and its cursor is
 * swapped into the inner adapter that formats each row. onResume and updateButtons enable or
 * disable all three action buttons from one setting and the registration state.
 */
package com.fenmeria.supra.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeria.callloglib.CallLogControllerInterface;
import com.fenmeria.callloglib.CiceroCallLogsCP;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.RoundedAvatarDrawable;

/**
 * Acts as its own loader callback with loader id 0; both initLoader in onCreate2 and restartLoader
 * in onResume use that id, so they drive the same loader.
 */
public class HistoryDetailsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Number whose history is shown. SetItem sets it, and if it is still null when onCreate2 runs,
	 * the activity's "phoneNumber" intent extra is used instead.
	 */
	String phoneNumber = null;
	String contactName = null;
	String label = "";
	/**
	 * Stays -1 unless contactsLookup finds a matching contact. Any value of zero or below makes
	 * the view-contact button offer to add the number instead of opening a contact.
	 */
	long contactID = -1;
	/**
	 * STARRED value of the matched contact; it is forwarded as "contactFav" when the contact is
	 * opened.
	 */
	int fav = 0;
	int labelType = -1;
	MenuItem addToContacts;
	CallLogControllerInterface callLogControllerInterface;
	/**
	 * Created in onCreate2 with no cursor; rows appear only after onLoadFinished swaps one in.
	 */
	MySimpleCursorAdapter calls = null;
	BroadcastReceiver broadcastReceiver;
	Button callBtn;
	Button msgBtn;
	Button vidBtn;
	Context context;
    Settings settingsInstance = null;
	ImageView viewContact;
    ImageView contactPic = null;
    TextView letterView = null;

	private static final String TAG = "TestFragmentTemplate";

	public static HistoryDetailsFragment newInstance() {
		return new HistoryDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View detailView = inflater.inflate(R.layout.recent_details, container,
				false);
        context = this.getActivity();
		onCreate2(detailView);
		return detailView;
	}

	/**
	 * Must be called before onCreateView for the value to be used, because onCreate2 reads
	 * phoneNumber once to fill the header.
	 */
	public void SetItem(String aNumber) {
		this.phoneNumber = aNumber;
	}
	public void onCreate2(View mainView)
	{
        // Initializes the user settings before UserSettings.getActiveLines is read further down
        // when deciding whether to show the video button.
        UserSettings.Initialize(context);
        // settingsInstance is also dereferenced in onResume and onCreateLoader, so onCreate2 has
        // to have run before either of them.
        settingsInstance = (Settings) Customization.getSingletonClassInstance(context,R.string.customization_com_fenmeria_settingsstoragelib_Settings,null,null);

		getLoaderManager().initLoader(0, null, this);

		// The intent extra is only a fallback; a value given through SetItem takes priority.
		if (this.phoneNumber == null)
			this.phoneNumber = this.getActivity().getIntent()
					.getStringExtra("phoneNumber");
        this.contactPic = (ImageView) mainView.findViewById(R.id.contact_pic);
        this.letterView = (TextView) mainView.findViewById(R.id.letter);

		this.callBtn = (Button) mainView.findViewById(R.id.recent_detail_call);
		this.callBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty number makes the button do nothing; type 1 asks DiallerHelper for an
				// audio call.
				if (phoneNumber.length() > 0) {
					// 1 = audio call
					DiallerHelper.dial(context, phoneNumber, getActivity(),
							1);
				}
			}
		});
		this.msgBtn = (Button) mainView.findViewById(R.id.recent_detail_sms);

        // With messaging disabled the button is hidden and never gets a listener.
        if(settingsInstance.getMessagingEnabled()) {
            this.msgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (phoneNumber.length() > 0) {
                        Intent forwardIntent = new Intent(context,NewMessageActivity.class);
                        forwardIntent.putExtra("com.cicero.message.number", phoneNumber);
                        startActivity(forwardIntent);
                    }
                }
            });
        }
        else
        {
            this.msgBtn.setVisibility(View.GONE);
        }

		this.vidBtn = (Button) mainView.findViewById(R.id.recent_detail_vid);
		this.vidBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (phoneNumber.length() > 0) {
					// 2 = video call
					DiallerHelper
							.dial(context, phoneNumber,
									getActivity(), 2);
				}
			}
		});
		// The video button is hidden when the reported video capability is below 2 or when any
		// line is active.
		if (DiallerHelper.videoCaps(context) < 2 || UserSettings.getActiveLines() > 0)
		{
			this.vidBtn.setVisibility(View.GONE);
		}

		ListView v = (ListView) mainView.findViewById(android.R.id.list);

		if (v != null) {
			v.setCacheColorHint(Color.WHITE);
		}

		TextView nameView = (TextView) mainView
				.findViewById(R.id.recent_details_name);
		TextView numberView = (TextView) mainView
				.findViewById(R.id.recent_details_number);
		// Has to run before the contactID check below, because that check relies on the lookup
		// having set contactID. It also draws the avatar, so contactPic and letterView must
		// already be assigned.
		this.contactName = contactsLookup(phoneNumber);

        nameView.setTypeface(RobotoFont.getLight(this.context));
        numberView.setTypeface(RobotoFont.getLight(this.context));

		// There are three header cases. A known contact shows its name above the localized number.
		// A number equal to the configured voicemail number shows the voicemail label above the
		// raw number. Any other number shows the localized number as the name and leaves the
		// second line blank.
		if (this.contactName != null) {
			nameView.setText(this.contactName);
			numberView.setText(DiallerHelper.localizeNum(context,
					phoneNumber));
		} else if ((this.phoneNumber != null)
				&& (this.phoneNumber
						.compareTo(this.settingsInstance.getVoIPVoicemailNum()) == 0)) {
			nameView.setText(this.getString(R.string.voicemail_menu));
			numberView.setText(this.phoneNumber);
		} else {
			nameView.setText(DiallerHelper.localizeNum(context,
					phoneNumber));
			numberView.setText("");
		}

		// Maps the cursor's "number" column to the row's number view. Because bindView calls
		// super.bindView last, this mapped column text replaces the localized text that bindView
		// set first.
		String[] uiBindFrom = { "number" };

		int[] uiBindTo = { R.id.number };
		this.calls = new MySimpleCursorAdapter(this.context,
				R.layout.recent_details_row, null, uiBindFrom, uiBindTo);

		setListAdapter(this.calls);
		
		this.viewContact = (ImageView) mainView
				.findViewById(R.id.recent_view_contact);
		if (this.contactID <= 0) {
			this.viewContact.setImageResource(R.drawable.add_contact_purple);
		} else {
			this.viewContact.setImageResource(R.drawable.contact_purple);
		}
		this.viewContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// contactID is read when the click happens, not captured, so the branch taken
				// follows whatever the lookup stored.
				if (HistoryDetailsFragment.this.contactID <= 0) {
					showAddToContactsDialog();
				} else {
					Intent intentTabActivity = new Intent(context,
							ContactsDetailsActivity.class);
					intentTabActivity.putExtra("contactID",
							HistoryDetailsFragment.this.contactID);
					intentTabActivity.putExtra("contactFav",
							HistoryDetailsFragment.this.fav);
					startActivity(intentTabActivity);
				}
			}
		});
	}

	   @Override
	   public void onListItemClick(ListView l, View v, int position, long id) {
	      if (this.phoneNumber.length() > 0) {
	      }
	   }

	/**
	 * Offers three choices in order: new contact, existing contact and cancel. Choice 2 matches no
	 * case, so cancel does nothing. A null or empty number makes every choice do nothing.
	 */
	protected void showAddToContactsDialog() {
		CharSequence[] items = { getString(R.string.add_contact_dialog), getString(R.string.edit_contact_dialog), getString(R.string.str_cancel) };
		final DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if ((phoneNumber != null) && (!phoneNumber.isEmpty()))
				{
					switch (item) {
					case 0:
						// save as new contact
						Intent intentCreate = new Intent(
								Intent.ACTION_INSERT);
						intentCreate
								.setType(ContactsContract.Contacts.CONTENT_TYPE);
						intentCreate.putExtra(
								ContactsContract.Intents.Insert.PHONE,
								phoneNumber);
						// Request code passed to startActivityForResult for the new-contact insert
						// screen.
						int ADD_CONTACT = 1002;
						startActivityForResult(intentCreate, ADD_CONTACT);
						break;
					case 1:
						// save to existing contact
						Intent intentAdd = new Intent(
								Intent.ACTION_INSERT_OR_EDIT);
						intentAdd.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intentAdd.putExtra(
								ContactsContract.Intents.Insert.PHONE,
								phoneNumber);
						// Request code passed to startActivityForResult for the insert-or-edit
						// screen.
						int PICK_CONTACT = 1000;
						startActivityForResult(intentAdd, PICK_CONTACT);
						break;
					}
				}
			}
		};

		MultiMessage mmSelector = new MultiMessage(context,
				context.getString(R.string.save_to_contacts), items, ls);
		mmSelector.Show();
	}

	/**
	 * Looks up the number through the PhoneLookup filter URI and returns the display name, or null
	 * when nothing matches or an exception occurs. From the first matching row it also stores the
	 * label, label type, starred flag and contact ID in fields, and it draws the header avatar.
	 */
	private String contactsLookup(String aPhoneNume) {
		String retStr = null;
        RoundedAvatarDrawable contactPhoto = null;
		try {
			ContentResolver cr = this.context.getContentResolver();
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(aPhoneNume));
			Cursor cur = null;
			// The guard checks the field phoneNumber, which the only caller also passes as the
			// argument. For null, empty or any of the listed sentinel values and prefixes, no
			// query runs and cur stays null, so only the default avatar is drawn.
			if ((phoneNumber != null) && (!phoneNumber.isEmpty())
					&& (!phoneNumber.equals("-1"))
					&& (!phoneNumber.equals("-2"))
					&& (!phoneNumber.equals("Anonymous"))
					&& (!phoneNumber.startsWith("Unavailable"))
					&& (!phoneNumber.startsWith("Private number"))
					&& (!phoneNumber.startsWith("Dolt nummer"))
					&& (!phoneNumber.startsWith("Okant nummer"))) {
				String[] PROJECTION = new String[] {
						ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID,
						ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.TYPE, ContactsContract.Contacts.STARRED };
				// From Honeycomb on, the projection adds the thumbnail URI column, which the
				// avatar loader can read from the cursor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					PROJECTION = new String[] {
							ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID,
							ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.TYPE,
							ContactsContract.Contacts.STARRED,
					ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
				}
				cur = cr.query(uri, PROJECTION, null, null, null);
			}
            // The avatar is 64dp, or 112dp on tablets (64 * 7 / 4). It is converted to pixels with
            // the screen density, so at density 2.0 it becomes 128px or 224px.
            int size_dp = 64;
            if (KeypadActivity.isTablet(context)) size_dp = size_dp * 7 / 4;

            int imgSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size_dp, context.getResources().getDisplayMetrics());
            int width = imgSizePx;
            int height = imgSizePx;

			if (cur != null) {
				// Only the first matching row is used; any other matches are ignored.
				if (cur.moveToFirst()) {
					retStr = cur
							.getString(cur
									.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                    long idx = cur.getLong(cur
                            .getColumnIndex(ContactsContract.Data._ID));
					this.label = cur.getString(cur
							.getColumnIndex(ContactsContract.PhoneLookup.LABEL));
					this.labelType = cur
							.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
					this.fav = cur
							.getInt(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
					this.contactID = idx;
                    contactPhoto = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(this.context,cur,width,height);
				}
				cur.close();
			}

            // With no contact photo, the default picture is scaled to the avatar size. If a name
            // was found and the letter view exists, the name's first character is also shown as an
            // initial. With a photo, the initial is cleared.
            if (contactPhoto == null) {
                if (retStr != null && !retStr.isEmpty() && letterView != null) {
                    letterView.setTypeface(RobotoFont.getLight(context));
                    letterView.setText(retStr.substring(0, 1));
                    Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
                    RoundedAvatarDrawable icon = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));
                    contactPic.setImageDrawable(icon);
                } else {
                    Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
                    RoundedAvatarDrawable icon = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));
                    contactPic.setImageDrawable(icon);
                }
            } else {
                contactPic.setImageDrawable(contactPhoto);
                if (letterView != null) letterView.setText("");
            }
		} catch (Exception ex) {
			System.out.println(ex.getStackTrace());
			retStr = null;
		}
		return retStr;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Uses the same rule as updateButtons. Enabling msgBtn does not change its visibility, so
		// a hidden button stays hidden.
		if(this.settingsInstance.getDisableCallActionIfNotOnline() && !ServiceInfo.getRegisteredState() )
        {
            callBtn.setEnabled(false);
            msgBtn.setEnabled(false);
            vidBtn.setEnabled(false);
        }
        else
        {
            callBtn.setEnabled(true);
            msgBtn.setEnabled(true);
            vidBtn.setEnabled(true);
        }

		// Rebuilding the loader calls onCreateLoader again, so the query picks up the current
		// phoneNumber and call-log storage setting each time the fragment resumes.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Binds each call-log row to an icon for the call type, a formatted date, an h:mm:ss duration
	 * and the number. Both drawables are loaded once in the constructor and shared by every row.
	 */
	private class MySimpleCursorAdapter extends SimpleCursorAdapter {

		/**
		 * The pattern is day, short month name, then hour and minute: 12-hour with an am/pm marker
		 * here, 24-hour in T24.
		 */
		private static final String T12 = "dd MMM, h:mm aa";
		private static final String T24 = "dd MMM, kk:mm";

		private Cursor _cursor;
		private Context _context;

		private Drawable mDrawableOutgoing;
		private Drawable mDrawableBlank;

		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this._cursor = c;
			this._context = context;

			mDrawableOutgoing = HistoryDetailsFragment.this.getResources().getDrawable(
					R.drawable.call_log_list_outgoing_call);
			mDrawableBlank = HistoryDetailsFragment.this.getResources().getDrawable(
					R.drawable.call_log_list_blank_call);

		}

		/**
		 * Returning false for every position makes all rows non-selectable, so list clicks are not
		 * delivered for them.
		 */
		@Override
		    public boolean isEnabled(int position) {
		      return false;
		    }

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ImageView imageView = (ImageView) view.findViewById(R.id.calltype);

			int callType = cursor
					.getInt(cursor.getColumnIndex("type"));
			// Incoming and missed calls share the blank icon. Any other type sets nothing, so a
			// recycled row keeps the icon it showed before.
			switch (callType) {
			case CallLog.Calls.INCOMING_TYPE:
				imageView.setImageDrawable(mDrawableBlank);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				imageView.setImageDrawable(mDrawableOutgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
				imageView.setImageDrawable(mDrawableBlank);
				break;
			}

			TextView dateView = (TextView) view.findViewById(R.id.date);

			long date = cursor
					.getLong(cursor.getColumnIndex("date"));
			String format;
			if (DateFormat.is24HourFormat(context)) {
				format = T24;
			} else {
				format = T12;
			}
			// The "date" column is taken as epoch milliseconds and formatted with the pattern
			// chosen from the device's 12/24-hour preference.
			CharSequence dateStr = DateFormat.format(format, date);
            dateView.setTypeface(RobotoFont.getLight(context));
			dateView.setText(dateStr);

			TextView durationView = (TextView) view
					.findViewById(R.id.duration);
			// Splits the "duration" seconds into hours, minutes and seconds. For example, 3725 s
			// gives 1 hour with 125 s left, then 2 minutes with 5 s left, shown as "1:02:05".
			int idx = cursor.getColumnIndex("duration");
			long seconds = cursor.getLong(idx);
			int hours = (int) (seconds / 3600);
			seconds -= (hours * 3600);
			int minutes = (int) (seconds / 60);
			seconds -= (minutes * 60);

			String duration = String.format("%d:%02d:%02d", hours, minutes,
					(int) seconds);
            durationView.setTypeface(RobotoFont.getLight(context));
			durationView.setText(duration);

			TextView numberView = (TextView) view.findViewById(R.id.number);
            numberView.setTypeface(RobotoFont.getLight(context));
			// Missed calls get the red text selector and every other type gets purple.
			if (callType == CallLog.Calls.MISSED_TYPE) {
				numberView
						.setTextColor(context
								.getResources()
								.getColorStateList(
										R.drawable.list_selector_red_text));
			} else {
				numberView
						.setTextColor(context
								.getResources()
								.getColorStateList(
										R.drawable.list_selector_purple_text));
			}
			numberView.setText(DiallerHelper.localizeNum(context,
					phoneNumber));

			super.bindView(view, context, cursor);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Uri MY_URI;
        // A storage setting of 0 reads the platform call log; any other value reads the custom
        // provider.
        if (settingsInstance.getCallLogStorage() == 0)
            MY_URI = CallLog.Calls.CONTENT_URI;
        else
            MY_URI = CiceroCallLogsCP.CONTENT_URI;

		String selection = "number =?";

		String[] selectionArgs = null;

		// When phoneNumber is null, the "number =?" placeholder is left without an argument.
		if (null != this.phoneNumber) {
			selectionArgs = new String[] { this.phoneNumber };
		}

		// Order log entries by date in descending order
		String SORT_ORDER = "date DESC";

		return new CursorLoader(this.context, MY_URI, null, selection,
				selectionArgs, SORT_ORDER);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor, unlike changeCursor, does not close the previous cursor; the loader stays
		// responsible for closing the cursors it delivers.
		this.calls.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter from the cursor the loader is about to release.
		this.calls.swapCursor(null);
	}

	/**
	 * Finds the contact whose _ID equals contactID and deletes it through its lookup-key URI. An
	 * exception on one row is printed, and the loop goes on to the next row.
	 */
	private void deleteContact() {
		String SELECTION = ContactsContract.Contacts._ID + " =?";
		String[] selectionArgs = {Long.toString(this.contactID)};
		ContentResolver cr = this.context.getContentResolver();
		Cursor cur = cr.query(
				ContactsContract.Contacts.CONTENT_URI, null, SELECTION, selectionArgs, null);
		while (cur.moveToNext()) {
			try {
				String lookupKey = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						lookupKey);
				cr.delete(uri, null, null);
			} catch (Exception e) {
				System.out.println(e.getStackTrace());
			}
		}
	}

	/**
	 * Known phone types replace label with their own string. For any other type, a non-empty label
	 * gets the "call" string prepended with a space, e.g. "Gym" becomes "<call> Gym", while an
	 * empty label becomes just the "call" string. The result is also written back to label, so a
	 * second call for another type prefixes it again.
	 */
	private String getLabelString(int aType) {
		switch (aType) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			this.label = this.getString(R.string.call_home);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			this.label = this.getString(R.string.call_work);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			this.label = this.getString(R.string.call_mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			this.label = this.getString(R.string.call_assistant);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			this.label = this.getString(R.string.call_car);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			this.label = this.getString(R.string.call_company);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			this.label = this.getString(R.string.call_work_mobile);
			break;
		default:
			if (this.label.length() > 0) {
				this.label = this.getString(R.string.call) + " " + this.label;
			} else {
				this.label = this.getString(R.string.call);
			}
		}

		return this.label;
	}



    public void updateButtons()
    {
        // Skips everything until all three buttons exist, which happens only after onCreate2 has
        // run.
        if(this.callBtn != null && this.msgBtn != null && this.vidBtn != null)
        {
            // The buttons are disabled only when the "disable if not online" setting is on and the
            // service reports itself unregistered; in every other case all three are enabled.
            if(this.settingsInstance.getDisableCallActionIfNotOnline() && !ServiceInfo.getRegisteredState() )
            {
                this.callBtn.setEnabled(false);
                this.msgBtn.setEnabled(false);
                this.vidBtn.setEnabled(false);
            }
            else
            {
                this.callBtn.setEnabled(true);
                this.msgBtn.setEnabled(true);
                this.vidBtn.setEnabled(true);
            }
        }
    }
}
