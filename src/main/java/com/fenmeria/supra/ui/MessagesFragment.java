/*
 * Shows the stored message conversations in a list and, on tablets, the selected one in a detail
 * pane beside it; on phones a tap opens a separate details activity instead. onCreateView must run
 * first. It sets context, loads the conversations from MessagingDBHelper, wires the adapter and
 * listeners, registers the receiver and contacts observer, and then lays out the panes for the
 * current orientation. The conversations list is shared by the adapter, the click handlers, the
 * broadcast receiver, onResume and the delete dialog. curItem holds the conversation shown in the
 * detail pane.
 */
package com.fenmeria.supra.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.ConversationAdapter;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.NotificationHelper;

import java.util.ArrayList;

public class MessagesFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener
{
	private final static String TAG = "MessagesFragment";
	/**
	 * Conversation shown in the tablet detail pane; it is set from the first conversation when
	 * nothing has been picked, and by onItemClick.
	 */
	CicConversation curItem = null;
	Context context;
	ViewGroup mainView = null;
	ViewGroup detailView = null;
	MessagesDetailsFragment detailsFragment = null;
	ListView myView = null;
	Settings settingsInstance = null;

	public static MessagesFragment newInstance()
	{
		return new MessagesFragment();
	}

	ConversationAdapter adapter;
	int currentOrientation;

	/**
	 * onCreate2 replaces this with the list returned by the database helper. Every later reload
	 * clears and refills that same object instead of assigning a new one, so the list passed to
	 * the adapter stays the one being changed.
	 */
	ArrayList<CicConversation> conversations = new ArrayList<CicConversation>();
	MessagingDBHelper dbHelper;
	/**
	 * The Handler is created on the thread that constructs the fragment, so onChange runs there.
	 * It fires for changes anywhere under the contacts URI, because register includes descendants.
	 */
	ContentObserver watcher = new ContentObserver( new Handler() )
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);

			// Skips the refresh once the fragment is no longer attached to its activity.
			if( isAdded() )
			{
				adapter.Refresh();
			}
		}
	};

	private BroadcastReceiver messageStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("cicero_new_message".equals(intent.getAction()))
			{

				conversations.clear();
				conversations.addAll(dbHelper.getAllConversations());

				// Update the list here
				myView.invalidateViews();
				adapter.Refresh();
				adapter.notifyDataSetChanged();
			}
		}
	};

	NotificationHelper notificationHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Declares the fragment's menu items, then asks the activity to rebuild its options menu
		// so onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
		setHasOptionsMenu( true );		
		getActivity().supportInvalidateOptionsMenu();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.messages, container, false);
		// context must be set before onCreate2, which uses it for the settings singleton, the
		// database helper and the adapter.
		this.context = getActivity();
		onCreate2( rootView );

		mainView = (ViewGroup)rootView.findViewById(R.id.mainView);
		detailView = (ViewGroup)rootView.findViewById(R.id.details_fragment);
		// updateOrientation reads myView and settingsInstance, so it can only run after onCreate2
		// has set them.
		currentOrientation = getActivity().getResources().getConfiguration().orientation;
		updateOrientation( currentOrientation );

		return rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu (Menu menu) 
	{
		MenuItem item;

		item = menu.findItem(R.id.action_add);
	    if(item != null)
	      item.setVisible(false);

		item = menu.findItem(R.id.action_search);
	    if(item != null)
	      item.setVisible(false);

		item = menu.findItem(R.id.action_share);
	    if(item != null)
	      item.setVisible(false);
	    
		// The new-message action is shown only when the floating button is turned off in settings,
		// so exactly one of the two is offered; settingsInstance must already be set by
		// onCreateView.
		item = menu.findItem(R.id.action_newmsg);
	    if( item != null  && !settingsInstance.getShowFAB() )
	    {
	      item.setVisible(true);
	    }	    
        super.onPrepareOptionsMenu(menu);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.test_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refreshes the adapter and then opens NewMessageActivity; the floating button in
		// onCreate2 runs the same steps.
		if( item.getItemId() == R.id.action_newmsg)
		{
			Intent intent = new Intent(context, NewMessageActivity.class);
			adapter.Refresh();
			startActivity(intent);			
			return true;
		}
		// Other items go on to the fragments they belong to.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the first conversation and also stores it in curItem; with an empty list it returns
	 * null and leaves curItem as it was.
	 */
	private CicConversation getFirstItem()
	{
		CicConversation retval = null;
		if( conversations.size() > 0 )
		{
			curItem = conversations.get(0);
			retval = curItem;
		}
		return retval;
	}
	private void updateOrientation( int aOrientation )
	{
		currentOrientation = aOrientation;
		if( detailView != null )
		{
			// On phones the detail pane is hidden and the scrollbar side follows the force-left
			// setting.
			if( KeypadActivity.isTablet(context) == false )
			{
				detailView.setVisibility(View.GONE);

				// setVerticalScrollbarPosition exists only from API level 11, hence the version
				// check.
				if( Build.VERSION.SDK_INT >= 11 )
				{
					if( settingsInstance.getForceScrollBarOnLeft() )
						myView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
					else
						myView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
				}
				
				if( detailsFragment != null )
				{
					detailsFragment.setHasOptionsMenu(false);
				}
			}
			else
			{
				// On tablets the list pane gets weight 2 in landscape and 1 otherwise, the detail
				// pane is shown and the scrollbar is kept on the left.
				int weightSize = 1;
				if( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
				{
					weightSize = 2;
				}

				mainView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, weightSize));

				detailView.setVisibility(View.VISIBLE);
				if( Build.VERSION.SDK_INT >= 11 )
				{
					myView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
				}
				// When nothing is selected, the first conversation is picked; with no
				// conversations at all the detail pane keeps whatever fragment it already holds.
				if( curItem == null )
				{
					curItem = getFirstItem();
				}
				if( curItem != null )
				{
					detailsFragment = new MessagesDetailsFragment();
					detailsFragment.SetItem( curItem );
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					// commitAllowingStateLoss lets the swap run even after the activity has saved
					// its state, as can happen when this is reached from onConfigurationChanged.
					// Such a transaction can be lost if the activity is later restored.
					transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();		
				}
			}
		}
		UpdateScrollBars();
	}

	public void onCreate2(View rootView)
	{
		// Must come first: the floating-button check below and updateOrientation both read this
		// settings instance.
		settingsInstance = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		dbHelper = new MessagingDBHelper(context);

		conversations = dbHelper.getAllConversations();

		adapter = new ConversationAdapter(context, conversations);
		myView = (ListView) rootView.findViewById(R.id.list);
		myView.setAdapter(adapter);
		myView.setOnItemClickListener(this);
		myView.setOnItemLongClickListener(this);

		ImageButton btnFab = (ImageButton)rootView.findViewById(R.id.fab2);
		
		// With the floating button enabled, a tap refreshes the adapter and opens
		// NewMessageActivity; otherwise the button is removed from the layout and the menu action
		// takes its place.
		if( settingsInstance.getShowFAB() )
		{
			btnFab.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(context, NewMessageActivity.class);
					adapter.Refresh();
					startActivity(intent);
				}
			});
		}
		else
		{
			btnFab.setVisibility(View.GONE);
		}
		
		notificationHelper = new NotificationHelper(context);
		
		if( curItem == null )
		{
			curItem = getFirstItem();
		}

		if( KeypadActivity.isTablet(context) && curItem != null )
		{
			detailsFragment = new MessagesDetailsFragment();
			detailsFragment.SetItem( curItem );		
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();				
		}
		// Paired with unregister in onDestroy.
		register();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads on every resume so that conversations changed while another screen was in front
		// appear, then clears SMS notifications through the helper.
		conversations.clear();
		conversations.addAll(dbHelper.getAllConversations());

		myView.invalidateViews();
		adapter.notifyDataSetChanged();

		notificationHelper.clearSMS();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregister();
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view,
			int position, long id )
	{
		curItem = conversations.get(position);

		int currentListIndex = myView.getFirstVisiblePosition();		
		// SetCurSelectedPos marks the new row and returns the old one, which the code treats as no
		// previous selection when it is -1.
		int lastSelection = adapter.SetCurSelectedPos(position);

		// Rebinds the clicked row into its own view, then the previously selected row into its
		// on-screen child, so both redraw without reloading the list. The child index is the
		// adapter position minus the first visible position: with row 5 first on screen and row 7
		// previously selected, child 2 is rebound.
		myView.getAdapter().getView(position, view, myView);
		if( lastSelection > -1 )
		{
			View prevSelectionView = myView.getChildAt(lastSelection - currentListIndex);
			myView.getAdapter().getView(lastSelection, prevSelectionView, myView);
		}

		// Phones open MessagesDetailsActivity with the conversation id and phone number as extras;
		// tablets replace the detail fragment in place.
		if( KeypadActivity.isTablet(context) == false )
		{
			Intent intentMessagesActivity = new Intent( context, MessagesDetailsActivity.class );
			intentMessagesActivity.putExtra("conversationID", conversations.get(position).getId());
			intentMessagesActivity.putExtra("con_phone_number", conversations.get(position).getContactNumber());
			startActivity( intentMessagesActivity );	
		}
		else
		{
			detailsFragment = new MessagesDetailsFragment();
			detailsFragment.SetItem( curItem );		
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details_fragment, detailsFragment).commitAllowingStateLoss();				
		}
	}

	public void register()
	{
		// Registers for the new-message broadcast and for changes anywhere under the contacts URI;
		// unregister undoes both.
		context.registerReceiver(messageStateReceiver, new IntentFilter("cicero_new_message"));
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, watcher);
	}

	public void unregister()
	{
		// Any exception while unregistering is swallowed so onDestroy finishes, for example when
		// context is still null because onCreateView never ran.
		try
		{
			context.getContentResolver().unregisterContentObserver( watcher );
			context.unregisterReceiver(messageStateReceiver);
		}
		catch( Exception ex )
		{

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			final int pos, long id) 
	{

		// The conversation is captured at long-press time: a refill of the list while the user
		// confirms may move another one to pos.
		final CicConversation conversation = conversations.get(pos);
		// Only the positive button acts; dismissing or cancelling leaves the conversation in
		// place.
		DecisionMessageObserver observer = new DecisionMessageObserver()
		{

			@Override
			public void OnDaDismiss(DialogInterface dialog) 
			{
			}

			@Override
			public void OnDaClickPositive(DialogInterface dialog, int which)
			{
				// The row is deleted from the database first, then the list is refilled without
				// it.
				dbHelper.deleteConversation(conversation);
				conversations.clear();
				conversations.addAll(dbHelper.getAllConversations());

				// Update the list here
				myView.invalidateViews();
				adapter.Refresh();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void OnDaClickNegative(DialogInterface dialog, int which) 
			{	
			}
		};

		DecisionMessage decisionMessage;
		decisionMessage = new DecisionMessage(this.context, observer, R.string.delete_conversation, R.string.delete_conversation_msg, R.string.str_ok, R.string.str_cancel);
		decisionMessage.Show();		
		// Returning true consumes the long press, so onItemClick is not also triggered for it.
		return true;
	}
	@Override

	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Lays out the panes and the detail fragment again for the new orientation.
		updateOrientation( config.orientation );
	}

	private void UpdateScrollBars()
	{
		if( myView != null && myView.getAdapter() != null )
		{
			// Lists with more than 40 rows keep the fast-scroll thumb always visible: 41
			// conversations turn it on and 40 turn it off. setFastScrollAlwaysVisible needs API
			// level 11, so older versions only enable or disable fast scrolling.
			if( myView.getAdapter().getCount() > 40 )
			{
				if (Build.VERSION.SDK_INT > 10)
				{
					myView.setFastScrollAlwaysVisible(true);
				}
				else
				{
					myView.setFastScrollEnabled(true);
				}
			}
			else
			{
				if (Build.VERSION.SDK_INT > 10)
				{
					myView.setFastScrollAlwaysVisible(false);
				}
				else
				{
					myView.setFastScrollEnabled(false);
				}
			}
		}
	}

}
