/*
 * Shows one address-book contact's name, avatar, starred state and phone numbers, and lets the
 * user call, video-call or message a number, toggle the star, open the contact in the system
 * viewer or delete it. The ID and starred flag come from SetItem or, failing that, from the host
 * activity's intent extras; onCreate2 wires the views and starts loader 0, whose query fills the
 * number list, name and avatar in onLoadFinished. onResume reloads the list and rereads the star
 * from the provider, and onClick writes it back, so isFav follows the provider's STARRED value.
 */
package com.fenmeria.supra.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.RoundedAvatarDrawable;

public class ContactsDetailsFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * A value of -1 means no contact has been set; onCreate2 then takes the ID from the intent,
	 * and isContactFav answers false without querying.
	 */
	long contactID=-1;
	private static final String TAG = "ContactsDetailsFragment";
	RoundedAvatarDrawable mDrawableContactBmp=null;
	Context context;
	ListView myView;
	ImageView star;
	/**
	 * Holds 0 or 1 to mirror STARRED; any other value leaves the star icon untouched and makes
	 * onClick do nothing.
	 */
	int isFav;
	/**
	 * These two IDs are added to the options menu in onPrepareOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_EDIT_CONTACT = 777;
	private static final int MENU_ITEM_DELETE_CONTACT = 778;
	/**
	 * Request code for opening the contact in the system viewer.
	 */
	private static final int EDIT_CONTACT = 1002;
	Settings settingsInstance = null;
	TextView contactNameView=null;
	TextView letterView=null;
	ImageView contactPic=null;
	
	MessagingDBHelper smsHelper=null;
	
	/**
	 * Created with no cursor; the loader hands it one through swapCursor.
	 */
	MySimpleCursorAdapter contactsAdapter=null;
	
	
	public ContactsDetailsFragment() {}
	
	public static ContactsDetailsFragment newInstance()
	{
		return new ContactsDetailsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{                
	  super.onCreate(savedInstanceState);
	  // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
	  setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View detailView=inflater.inflate(R.layout.contact_details, container, false);
		// context must be set before onCreate2, which uses it throughout.
		context=getActivity();
		onCreate2(detailView);
		return detailView;
	}

	/**
	 * Only takes effect if called before onCreateView; passing -1 as the ID still lets onCreate2
	 * fall back to the intent extras.
	 */
	public void SetItem(long aContactID, int aFav)
	{
		contactID=aContactID;
		isFav=aFav;
	}

	public void onCreate2(View mainView)
	{	
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		
		Intent detailIntent = getActivity().getIntent();	
		// Extras are read only when SetItem gave no ID; a missing "contactFav" extra counts as not
		// starred.
		if(contactID==-1)
		{
			contactID = detailIntent.getLongExtra("contactID", -1);
			isFav = detailIntent.getIntExtra("contactFav", 0);
		}
		
		//Contact name
		contactNameView = (TextView) mainView.findViewById(R.id.contact_details_name);
		contactNameView.setTypeface(RobotoFont.getLight(context));

		//Contact pic
		contactPic = (ImageView) mainView.findViewById(R.id.contact_pic);
		letterView = (TextView) mainView.findViewById(R.id.letter);

		// 64 dp converted to pixels for the current screen, e.g. 128 px at a density of 2.0; the
		// avatar is square.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context
				.getResources().getDisplayMetrics());
		int height = width;
		
		// Placeholder avatar built once here and shown in onLoadFinished whenever the contact has
		// no photo.
		Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
		mDrawableContactBmp = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));		
		
		//Favourite button		
		star = (ImageView)mainView.findViewById(R.id.imageView1);
		star.setOnClickListener(this);
		// Initial star comes from the flag passed in; onResume replaces it with the provider's
		// value.
		switch(isFav)
		{
		case 0:
			star.setImageDrawable(getResources().getDrawable(R.drawable.not_fav_star));
			break;
		case 1:
			star.setImageDrawable(getResources().getDrawable(R.drawable.fav_star));
			break;
		default:
			break;
		}
		
		//Contact phone numbers
		myView = (ListView) mainView.findViewById(android.R.id.list);	
		// A zero cache hint with a transparent background lets the layout's background show
		// through while the list scrolls.
		myView.setCacheColorHint(0);
		myView.setBackgroundColor(Color.TRANSPARENT);
	
		smsHelper = new MessagingDBHelper(context);
		
		//Adapter
		String [] fromFields = {Phone.NUMBER};
		int [] toFields = {R.id.contact_detail_number};
		// Only the number column is mapped automatically; bindView fills the type label and icons.
		contactsAdapter = new MySimpleCursorAdapter(context, R.layout.contact_details_row, null, fromFields, toFields);
		myView.setAdapter(contactsAdapter);
		// Loader 0 runs onCreateLoader; onResume restarts the same ID to refresh.
		getLoaderManager().initLoader(0,null,this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Restarting reloads the numbers, e.g. after returning from the contact viewer opened from
		// the menu.
		getLoaderManager().restartLoader(0, null, this);
		
		// The starred flag is reread because it may have changed outside this screen.
		if (isContactFav())
		{
			star.setImageDrawable(getResources().getDrawable(R.drawable.fav_star));
			isFav = 1;
		}
		else
		{
			star.setImageDrawable(getResources().getDrawable(R.drawable.not_fav_star));
			isFav = 0;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row taps are ignored when settings require being online and the service is not
		// registered; bindView disables the icons under the same test.
		if(settingsInstance.getDisableCallActionIfNotOnline() && !ServiceInfo.getRegisteredState()) return;
		
		
		// This is fine for short single clicks
		TextView numberView = (TextView) v.findViewById(R.id.contact_detail_number);
		if (numberView != null)
		{
			String number=numberView.getText().toString();
			if ((number != null) && (number.length() > 0))
			{
				// The last argument is 1 for a voice call; the video entries pass 2.
				DiallerHelper.dial(context, number, getActivity(), 1);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
	{
		TextView numberView = (TextView) view.findViewById(R.id.contact_detail_number);
		if (numberView == null)
			return true;
		
		final String number=numberView.getText().toString();
		if ((number == null) || (number.length() == 0))
		{
			return true;
		}
		
		// Position 0 is always Call; position 1 is Video Call when video is available, otherwise
		// Send Message; position 2 exists only when both video and messaging are offered.
		CharSequence [] items;
		if(DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
		{
			if (settingsInstance.getMessagingEnabled() == true)
			{
				items = new CharSequence[]{getString(R.string.call), "Video Call", "Send Message"};
			}
			else
			{
				items = new CharSequence[]{getString(R.string.call), "Video Call"};
			}
		}
		else
		{
			if (settingsInstance.getMessagingEnabled() == true)
			{
				items = new CharSequence[]{getString(R.string.call), "Send Message"};
			}
			else
			{
				items = new CharSequence[]{getString(R.string.call)};
			}
		}
		DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
			    // Case 1 repeats the video test to tell whether position 1 meant Video Call or
			    // Send Message; default covers position 2, Send Message.
			    switch(item)
			    {
			    case 0:
						DiallerHelper.dial(context, number, getActivity(), 1);
					break;
			    case 1:
						if(DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
						{
							DiallerHelper.dial(context, number, getActivity(), 2);
							
						}
						else
						{
							if (settingsInstance.getMessagingEnabled() == true)
							{
								// An existing conversation with this number is opened; otherwise a
								// new message is started with the number filled in.
								CicConversation conv = smsHelper.getConversationsForNumber(number);
								if (null != conv)
								{
									//opens the existing conversation
									Intent intentMessagesActivity = new Intent(context, MessagesDetailsActivity.class);
									intentMessagesActivity.putExtra("conversationID", conv.getId());
									intentMessagesActivity.putExtra("con_phone_number", number);
									startActivity(intentMessagesActivity);
								}
								else
								{
									Intent forwardIntent = new Intent(context, NewMessageActivity.class);
									forwardIntent.putExtra("com.cicero.message.number", number);
									startActivity(forwardIntent);
								}						
							}		    		
						}	
					break;
			    default:
						if (settingsInstance.getMessagingEnabled() == true)
						{
							CicConversation conv = smsHelper.getConversationsForNumber(number);
							if (null != conv)
							{
								//opens the existing conversation
								Intent intentMessagesActivity = new Intent(context, MessagesDetailsActivity.class);
								intentMessagesActivity.putExtra("conversationID", conv.getId());
								intentMessagesActivity.putExtra("con_phone_number", number);
								startActivity(intentMessagesActivity);
							}
							else
							{
								Intent forwardIntent = new Intent(context, NewMessageActivity.class);
								forwardIntent.putExtra("com.cicero.message.number", number);
								startActivity(forwardIntent);
							}						
						}		    		
					break;
			    }
				// The chooser closes after any choice.
				dialog.dismiss();		
			}		
		};

		MultiMessage multiMessage = new MultiMessage(context, number, items, ls);
		multiMessage.Show();		

		// Returning true consumes the long click so it is not also handled as a tap.
		return true; // Return true because we have handled it
 
	}

	protected void onPause(Bundle savedInstanceState)
	{
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// onPrepareOptionsMenu runs every time the menu is shown, so the findItem check stops the
		// two items being added twice.
		if (settingsInstance.addMenuFromListDetails())
		{
			if (menu.findItem(MENU_ITEM_EDIT_CONTACT) == null)
			{
				menu.add(Menu.NONE, MENU_ITEM_EDIT_CONTACT, Menu.NONE, getString(R.string.contacts_view_contacts)).setIcon(android.R.drawable.ic_menu_view);
				// Order 1 versus 0 places Delete after the view item.
				menu.add(Menu.NONE, MENU_ITEM_DELETE_CONTACT, Menu.FIRST, getString(R.string.contacts_delete_contact)).setIcon(android.R.drawable.ic_menu_delete);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_ITEM_EDIT_CONTACT:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the contact's URI in the system viewer; on return onResume reloads the
				// details.
				i.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID));
				startActivityForResult(i, EDIT_CONTACT);
				break;
				
			case MENU_ITEM_DELETE_CONTACT:
				// Deletion needs confirmation; on OK the contact is deleted and the activity
				// finished since nothing remains to show.
				DecisionMessageObserver observer = new DecisionMessageObserver()
				{
					@Override
					public void OnDaDismiss(DialogInterface dialog) {}
					@Override
					public void OnDaClickPositive(DialogInterface dialog, int which)
					{
						deleteContact();
						getActivity().finish();
					}
					@Override
					public void OnDaClickNegative(DialogInterface dialog, int which) {}
				};
				DecisionMessage decisionMessage = new DecisionMessage(context, observer, R.string.contacts_delete_contact, R.string.contacts_delete_contacts_msg, R.string.str_ok, R.string.str_cancel);
				decisionMessage.Show();
				break;
					
			
			default:
				break;
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Finds contact rows whose _ID equals contactID and deletes each through its lookup-key URI;
	 * an exception on one row is printed and the loop continues.
	 */
	private void deleteContact() 
	{
		String SELECTION = ContactsContract.Contacts._ID + " =?";
		String[] selectionArgs = new String[] {Long.toString(contactID)};
		
		{
			ContentResolver cr = context.getContentResolver();
			Cursor cur = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					null,
					SELECTION,
					selectionArgs,
					null);
			while (cur.moveToNext()) 
			{
				try{
					String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
					cr.delete(uri, null, null);

				}
				catch(Exception e)
				{
					System.out.println(e.getStackTrace());
				}
			} 
		}		
	}

	/**
	 * Writes STARRED as 1 or 0 on this contact's row in the contacts provider.
	 */
	private void starContact(boolean add)
	{
		//set or clear the starred flag of the contact
		ContentValues newValues;
		
		if(add)
		{
			newValues = new ContentValues();
			newValues.put(Contacts.STARRED, 1);
		}
		else
		{
			newValues = new ContentValues();
			newValues.put(Contacts.STARRED, 0);
		}
		
		context.getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID), newValues, null, null);
	}
	
	@Override
	public void onClick(View v)
	{
		// Toggles: the provider is updated first, then the icon and isFav follow.
		switch(isFav)
		{
		case 0:
			starContact(true);
			star.setImageDrawable(getResources().getDrawable(R.drawable.fav_star));
			isFav = 1;
			break;
		case 1:
			starContact(false);
			star.setImageDrawable(getResources().getDrawable(R.drawable.not_fav_star));
			isFav = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * True only when the contact row exists with STARRED equal to 1; no ID, a null cursor or no
	 * row all give false.
	 */
	private boolean isContactFav()
	{
		if(contactID==-1) return false;
		ContentResolver localContentResolver = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
		Cursor contactLookupCursor = localContentResolver.query(uri, new String[] {
				Contacts._ID, Contacts.STARRED }, null, null, null);
		if (contactLookupCursor != null)
		{
			if (contactLookupCursor.moveToFirst())
			{
				int fav = contactLookupCursor.getInt(contactLookupCursor
						.getColumnIndex(Contacts.STARRED));
				contactLookupCursor.close();
				if (fav == 1)
				{
					return true;
				}
				return false;
			}
			else
			{
				contactLookupCursor.close();
			}
		}
		return false;
	}

	/**
	 * Adds the number type label, fonts and per-row call, video and message icons to the plain
	 * column mapping.
	 */
	private class MySimpleCursorAdapter extends SimpleCursorAdapter{

		public MySimpleCursorAdapter(Context aContext, int layout, Cursor c,
				String[] from, int[] to)
		{
			super(aContext, layout, c, from, to);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);
			
			TextView callTypeView=(TextView) view.findViewById(R.id.contact_detail_type);
			callTypeView.setTypeface(RobotoFont.getRegular(context));
			
			// The loader's projection is null, so TYPE and LABEL are present in every row.
			int type=cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
			String label=cursor.getString(cursor.getColumnIndex(Phone.LABEL));
			
			TextView nameView=(TextView) view.findViewById(R.id.contact_detail_number);
			nameView.setTypeface(RobotoFont.getLight(context));

			ImageView callIcon = (ImageView) view.findViewById(R.id.contact_detail_call);

			ImageView msgIcon = (ImageView) view.findViewById(R.id.contact_detail_sms);			
			// With messaging off the message icon is hidden and the call icon pinned to the right
			// edge to fill its place.
			if (settingsInstance.getMessagingEnabled() == true)
			{
				msgIcon.setOnClickListener(myClickListener);
			}
			else
			{
				msgIcon.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)callIcon.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				callIcon.setLayoutParams(params);
			}
			callIcon.setOnClickListener(myClickListener);

			ImageView videoIcon = (ImageView) view.findViewById(R.id.contact_detail_videocall);
			// Same video test as the long-click chooser, so icon and menu offer the same options.
			if(DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
			{
				videoIcon.setOnClickListener(myClickListener);
			}
			else
			{
				videoIcon.setVisibility(View.GONE);
			}
			
			// Enabled state is set in both branches because row views are reused and would
			// otherwise keep a previous row's state.
			if((settingsInstance.getDisableCallActionIfNotOnline() && !ServiceInfo.getRegisteredState()))
			{
				callIcon.setEnabled(false);
				msgIcon.setEnabled(false);
				videoIcon.setEnabled(false);
			}
			else
			{
				callIcon.setEnabled(true);
				msgIcon.setEnabled(true);
				videoIcon.setEnabled(true);
			}			
				
			// Known types map to fixed strings; anything else, such as a custom type, shows the
			// generic text plus its label, e.g. label "Boat" gives the call_disp string followed
			// by " Boat".
			switch(type) 
			{
			    case Phone.TYPE_HOME: 
		            callTypeView.setText(R.string.call_home_disp); 
		            break; 
			    case Phone.TYPE_MOBILE: 
		            callTypeView.setText(R.string.call_mobile_disp); 
			        break; 
			    case Phone.TYPE_WORK: 
			        callTypeView.setText(R.string.call_work_disp); 
			        break; 
			    case Phone.TYPE_ASSISTANT:
			        callTypeView.setText(R.string.call_assistant_disp); 
			        break; 
			    case Phone.TYPE_WORK_MOBILE: 
			        callTypeView.setText(R.string.call_work_mobile_disp); 
			        break;
			    case Phone.TYPE_COMPANY_MAIN: 
			        callTypeView.setText(R.string.call_company_disp); 
			        break;
			    case Phone.TYPE_CAR: 
			        callTypeView.setText(R.string.call_car_disp); 
			        break;
			    default:
		            if (label != null)
		            {       	
			            callTypeView.setText(getString(R.string.call_disp)+" "+label);
		            }
		            else
		            {
		            	callTypeView.setText(getString(R.string.call_disp));
		            }
			        break; 
			} 
		}

		/**
		 * One listener serves all three icons, telling them apart by view ID; it finds the number
		 * through the icon's parent, so the icons must share a parent with the number view.
		 */
		View.OnClickListener myClickListener=new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
				TextView numberView = (TextView) ((View)(v.getParent())).findViewById(R.id.contact_detail_number);

				if (numberView != null)
				{
					String number=numberView.getText().toString();
					if ((number != null) && (number.length() > 0))
					{
						if(v.getId()==R.id.contact_detail_call)
						{
							DiallerHelper.dial(context, number, getActivity(), 1);
						}
						else if(v.getId()==R.id.contact_detail_videocall) 
						{
							// The video test is repeated at click time before dialling.
							if(DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
							{
								DiallerHelper.dial(context, number, getActivity(), 2);
							}
						}
						else if(v.getId()==R.id.contact_detail_sms) 
						{
							CicConversation conv = smsHelper.getConversationsForNumber(number);
							if (null != conv)
							{
								//opens the existing conversation
								Intent intentMessagesActivity = new Intent(context, MessagesDetailsActivity.class);
								intentMessagesActivity.putExtra("conversationID", conv.getId());
								intentMessagesActivity.putExtra("con_phone_number", number);
								startActivity(intentMessagesActivity);
							}
							else
							{
								Intent forwardIntent = new Intent(context, NewMessageActivity.class);
								forwardIntent.putExtra("com.cicero.message.number", number);
								startActivity(forwardIntent);
							}						
						}
					}
				}
		    }
		};
	}
	
	/**
	 * Queries phone rows whose CONTACT_ID equals contactID, with all columns and the provider's
	 * default order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		//only pick out this contact id's numbers
		String selection;
		String [] selectionArgs;
		String ids = String.format("%d", contactID);
		String[] SELECTION = {ids};
		String SORT_ORDER;

		selectionArgs = SELECTION;
		selection = Data.CONTACT_ID + " = ?";
		SORT_ORDER = null;

		Uri MY_URI = Phone.CONTENT_URI;
		CursorLoader loader =  new CursorLoader(context, MY_URI, null, selection, selectionArgs, SORT_ORDER);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		// swapCursor leaves closing the old cursor to the loader, which owns it.
		contactsAdapter.swapCursor(data);
		
		// Name and photo are read from the first row; with no phone numbers the header is left as
		// it was.
		if(data.moveToFirst())
		{
			String name=data.getString(data.getColumnIndex(Phone.DISPLAY_NAME));
			if(name!=null && contactNameView!=null) contactNameView.setText(name);
			
			try
			{
				int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context
						.getResources().getDisplayMetrics());
				int height = width;
				
				// A null result means no photo, so the placeholder is shown with the name's first
				// character over it.
				RoundedAvatarDrawable photo = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(context, data, width, height);
				if (photo == null)
				{					
					contactPic.setImageDrawable(mDrawableContactBmp);
					if(name!=null && !name.isEmpty()) letterView.setText(name.substring(0, 1));
				}
				else
				{
					contactPic.setImageDrawable(photo);
			
					// Clears any initial left from an earlier load so it does not sit over the
					// photo.
					letterView.setText("");
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}


		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Drops the cursor so the adapter stops using one the loader is about to close.
		contactsAdapter.swapCursor(null);

	}
	
	/**
	 * Rebinds visible rows so bindView re-evaluates online and video state; does nothing before
	 * the view exists.
	 */
	public void updateButtons()
	{
		if(myView!=null)
		{
			contactsAdapter.notifyDataSetChanged();
			myView.invalidate();
		}			
	}
}
