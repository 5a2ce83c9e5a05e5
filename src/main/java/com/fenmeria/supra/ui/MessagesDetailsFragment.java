/*
 * Shows one conversation's messages in a list and lets the user write, send, resend, forward, copy
 * and delete them. When the view is built, onCreate2 gets the conversation id and number, either
 * from SetItem or from the activity's intent extras. It then loads the rows from
 * MessagingDBHelper, moves any draft from the list into the input box and picks an avatar.
 * SendMessage writes each outgoing row to the database and broadcasts it with the row id as its
 * reference. The receiver reloads the list whenever a "cicero_new_message" broadcast arrives. The
 * shared messages list backs the adapter and is refreshed in place, while draftMessage tracks the
 * one draft row until it is sent, updated on back or deleted.
 */
package com.fenmeria.supra.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.contacts.PeopleList;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.Emoticon;
import com.fenmeria.messaging.EmoticonAdapter;
import com.fenmeria.messaging.MessagesDetailAdapter;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.NotificationHelper;
import com.fenmeria.utils.RoundedAvatarDrawable;
import com.fenmeria.utils.SmileyParser;

import java.util.ArrayList;
import java.util.Date;

public class MessagesDetailsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
	AdapterView.OnItemLongClickListener {

	private static final String TAG = "MessagesDetailsFragment";
	/**
	 * Built over the same list object as messages, so clearing and refilling that list and then
	 * calling notifyDataSetChanged is how every refresh reaches the screen.
	 */
	MessagesDetailAdapter adapter;
	ListView myView = null;

	EditText messageBody;
	TextView numberHeader, nameHeader, letterView;

	Settings settingsInstance = null;

	EmoticonAdapter emo_adapter;
	Emoticon[] _Emoticons = null;

	ImageView imgPhone, contactPic;
	Button sendButton;

	/**
	 * Replaced by the database result in onCreate2 before the adapter is built; after that it is
	 * only changed in place, and list positions index it directly.
	 */
	ArrayList<CicMessage> messages = new ArrayList<CicMessage>();

	/**
	 * Set by SetItem or the intent extras; also used as the key for reloading rows after a send,
	 * resend or broadcast.
	 */
	int conversationID = 0;
	/**
	 * Used for the header, the contact lookup, the dial action, the send broadcasts and the
	 * conversation lookup in onResume.
	 */
	String number = "";

	MessagingDBHelper dbHelper;
	/**
	 * The conversation's draft row; it is kept out of messages and shown in the input box instead,
	 * and it is cleared once SendMessage turns it into an outgoing message.
	 */
	CicMessage draftMessage = null;
	/**
	 * Set from getActivity in onCreateView; every later method uses it, so nothing here works
	 * before the view is created.
	 */
	Context context = null;

	NotificationHelper notificationHelper;

	public static MessagesDetailsFragment newInstance(){
		return new MessagesDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View detailView = inflater.inflate(R.layout.messages_detail, container, false);
		context = this.getActivity();
		onCreate2(detailView);
		return detailView;
	}

	/**
	 * Only takes effect if called before onCreateView, because onCreate2 falls back to the intent
	 * extras only when number is still null or empty.
	 */
	public void SetItem(CicConversation aConv) {
		conversationID = aConv.getId();
		number = aConv.getContactNumber();
	}


	public void onCreate2(View mainView) {

		settingsInstance = (Settings) Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		// Without a number set via SetItem, fall back to the activity's intent extras.
		if (this.number == null || this.number.isEmpty()) {
			Bundle extras = this.getActivity().getIntent().getExtras();
			if (extras != null) {
				this.conversationID = extras.getInt("conversationID");
				this.number  = extras.getString("con_phone_number");
			}
		}

		initEmoticons();

		// Paired with unregister in onDestroy; from here on, any "cicero_new_message" broadcast
		// reloads the list.
		register();

		messageBody = (EditText) mainView.findViewById(R.id.text_box_input);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(settingsInstance.getMaxMessageLen());
		messageBody.setFilters(filterArray);

		letterView = (TextView) mainView.findViewById(R.id.letter);

		numberHeader = (TextView) mainView.findViewById(R.id.header_number);
		numberHeader.setText(number);

		imgPhone = (ImageView) mainView.findViewById(R.id.imgPhone);
		imgPhone.setOnClickListener(this);

		contactPic = (ImageView) mainView.findViewById(R.id.contact_pic);
		contactPic.setOnClickListener(this);

		sendButton = (Button) mainView.findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);

		dbHelper = new MessagingDBHelper(context);
		// Only the first draft found is taken; the loop breaks on it, so any later draft rows stay
		// in the list.
		messages = dbHelper.getAllMessagesForConversationID(conversationID);
		for(CicMessage msg : messages){
			if (msg.getMessageState().equals(CiceroServiceSupra.TMessageStatus.EMessageStatusDraft)){
				draftMessage = msg;
				break;
			}
		}

		if(draftMessage != null){
			messages.remove(draftMessage);
		}
		adapter = new MessagesDetailAdapter(context, messages);

		myView = (ListView) mainView.findViewById(R.id.list);
		myView.setAdapter(adapter);
		myView.setOnItemClickListener(this);
		myView.setOnItemLongClickListener(this);
		// Together with transcript mode and stacking from the bottom, this keeps the newest row
		// visible when the screen opens.
		myView.setSelection(messages.size()-1);
		myView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		myView.setStackFromBottom(true);


		if (draftMessage!= null){
			messageBody.setText(draftMessage.getMessageBody());
			messageBody.setFocusableInTouchMode(true);
			messageBody.requestFocus();
		}

		// Converts 64dp to pixels for a square avatar; at a display density of 2.0 this gives 128
		// by 128 pixels.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
		int height = width;


		// Try to load the contact picture based on this number.
		RoundedAvatarDrawable photoBitmap = null;

		// Try to load a larger version (64dp) of the contact image using the number as the key.
		PeopleList peopleList = ((PeopleList)Customization.GetStaticMember(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra, "gPeopleList"));
		// con is null when the number is not in the people list; the phone contacts query is then
		// skipped and the placeholder image is used.
		PeopleList.CicContact con = peopleList.getContactByNumber(number);

		if (con != null){
			// The cursor comes back either already on its first row or as null; it is closed here
			// once the photo has been read.
			Cursor cursor = this.getContactCursor(number);
			if (cursor != null){
				photoBitmap = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(context, cursor, width, height);
				cursor.close();
			}
		}	
		
		// Otherwise fall back to the "not saved" contact image, with initials if available.



		if (photoBitmap != null){
			// Use the provided contact picture.
			contactPic.setImageDrawable(photoBitmap);
			if (letterView != null){
				letterView.setText("");
			}
		}

		else if (con != null && con.displayName != null && !con.displayName.isEmpty() && letterView != null){
			// Use contact initials based on the provided name.
			letterView.setText(con.displayName.substring(0,1));
			Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.contact_pic_not_saved);
			RoundedAvatarDrawable icon = new RoundedAvatarDrawable(
					BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));
			contactPic.setImageDrawable(icon);
		}
		else {
			// Set to contact not saved pic.
			Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.contact_pic_not_saved);
			RoundedAvatarDrawable icon = new RoundedAvatarDrawable(
					BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));
			contactPic.setImageDrawable(icon);
		}

		nameHeader = (TextView) mainView.findViewById(R.id.header);

		// Shows the contact's name when the number matched a contact; otherwise the header repeats
		// the number.
		if (con != null){

			nameHeader.setText(con.displayName);
		}else{
			nameHeader.setText(number);
		}



		// Used in onResume to clear notifications for incoming SMS
		notificationHelper = new NotificationHelper(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregister();
	}



	public void register(){
		context.registerReceiver(messageStateReceiver, new IntentFilter("cicero_new_message"));
	}


	public void unregister(){
		// Any exception is ignored, including the one thrown when the receiver is not currently
		// registered.
		try{context.unregisterReceiver(messageStateReceiver);}catch(Exception e){}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onClick(View v) {
		// A single listener serves the send button and the phone icon; clicks on the contact
		// picture match neither branch and do nothing.
		boolean isSendButtonPressed = v.getId() == R.id.send_button;
		boolean isPhonePressed = v.getId() == R.id.imgPhone;


		if(isSendButtonPressed){
			String messageBodyText = messageBody.getText().toString();

			if(messageBodyText.length() > 0){
				// When the service is not registered, only an info dialog is shown, and the text
				// stays in the input box.
				if(ServiceInfo.getRegisteredState() == false){
					InfoMessageObserver observer = new InfoMessageObserver(){

						@Override
						public void OnDaClick(DialogInterface dialog, int which) {

						}

						@Override
						public void OnDaDismiss(DialogInterface dialog) {
						}
					};
					InfoMessage infoMessage = new InfoMessage(context, observer, getResources().getString(R.string.send_message), getString(R.string.sms_no_internet));

					infoMessage.Show();
				}else{
					int start = 0;
					int maxMsgLen = settingsInstance.getMaxMessageLen();

					// Split the text into parts of at most maxMsgLen characters.
					while( ((messageBodyText.length() - start) ) > maxMsgLen ){
						String messagePart = messageBodyText.substring(start, start + maxMsgLen);
						SendMessage(messagePart);
						start+= maxMsgLen;
					}

					if( start > 0){
						messageBodyText = messageBodyText.substring(start);
					}
					// Only the first part reuses the draft row, because SendMessage sets
					// draftMessage to null after using it.
					SendMessage(messageBodyText);


					messageBody.setText("");

					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);

					messages.clear();
					// No removeDraftRow call is needed here, since the send has already turned the
					// draft into an outgoing row.
					messages.addAll(dbHelper.getAllMessagesForConversationID(conversationID));
					myView.invalidateViews();
					adapter.notifyDataSetChanged();
					myView.setSelection(messages.size()-1);
				}
			}
		}

		else if(isPhonePressed){
			// Dials the conversation's number.
			DiallerHelper.dial(context, number, getActivity(), 1);
		}

	}


	/**
	 * After the rows are read again, the draft stays in the input box, not among the rows, as when
	 * the screen opened.
	 */
	private void removeDraftRow(){
		// The break straight after the removal stops the for-each loop from advancing over the
		// changed list, which would throw a ConcurrentModificationException.
		for(CicMessage msg : messages){
			if (draftMessage != null && msg.getId() == draftMessage.getId()){
				messages.remove(msg);
				break;
			}
		}
	}

	/**
	 * Current time in milliseconds since the epoch, used as the row timestamp.
	 */
	private long getTimeStamp(){
		Date d = new Date();
		long timeStamp = d.getTime();
		return timeStamp;
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

		// pos indexes messages directly, because the adapter shows that list in the same order.
		CicMessage selectedMsg = messages.get(pos);
		if(selectedMsg != null){

			CharSequence[] items;
			// A fourth option, Resend, at dialog index 3, is offered only for messages whose
			// sending failed.
			if(selectedMsg.getMessageState().equals(CiceroServiceSupra.TMessageStatus.EMessageStatusSendingFailed)){
				CharSequence[] itemsWithResend = {"Delete message", "Forward message", "Copy message text", "Resend message"};
				items = itemsWithResend;
			}else{
				CharSequence[] itemsWithoutResend = {"Delete message", "Forward message", "Copy message text"};
				items = itemsWithoutResend;
			}
			DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) 
				{
					// The row is read again when an option is chosen, so it reflects the list at
					// that moment.
					CicMessage message = messages.get(pos);
					if(message != null){
						switch (item) {
						case 0:
							//Delete message	
							DecisionMessageObserver observer = new DecisionMessageObserver(){

								@Override
								public void OnDaClickPositive(DialogInterface dialog, int which) {
									// Deletes the database row first and then the list entry at
									// the same position; if no rows remain, the activity closes.
									dbHelper.deleteMessage(messages.get(pos));	
									messages.remove(pos);
									myView.invalidateViews();
									adapter.notifyDataSetChanged();

									if(messages.size() <= 0){
										getActivity().finish();
									}


								}

								@Override
								public void OnDaClickNegative(DialogInterface dialog, int which) {

								}

								@Override
								public void OnDaDismiss(DialogInterface dialog) {

								}
							};
							DecisionMessage decisionMessage = new DecisionMessage(context, observer, 
									R.string.delete_message, R.string.delete_message_msg, R.string.str_ok, R.string.str_cancel);

							decisionMessage.Show();
							break;
						case 1:
							//Forward Message
							Intent intent = new Intent(context, NewMessageActivity.class);
							// Only the message body is passed on to the new message screen.
							intent.putExtra("com.cicero.message.body", message.getMessageBody());
							startActivity(intent);
							break;
						case 2:
							//Copy Message

							if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(message.getMessageBody());
							}else{
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                                        context.getSystemService(Context.CLIPBOARD_SERVICE); 
                                android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",message.getMessageBody());
                                clipboard.setPrimaryClip(clip);
							}
							break;
						case 3:
							//Resend message
							message.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown);
							message.setTimeStamp(getTimeStamp());
							dbHelper.UpdateMessage(message);

							Intent messageIntent = new Intent("com.cicero.send.new.message");
							messageIntent.setPackage(context.getPackageName());
							messageIntent.putExtra("com.cicero.message.number", number);
							messageIntent.putExtra("com.cicero.message.body", message.getMessageBody());
							messageIntent.putExtra("com.cicero.message.report", false);
							messageIntent.putExtra("com.cicero.message.reference", message.getId());
							context.sendBroadcast(messageIntent);


							messages.clear();
							messages.addAll(dbHelper.getAllMessagesForConversationID(conversationID));
							// Needed here because the draft row is still in the database while
							// draftMessage is set, and reloading would otherwise put it back in
							// the list.
							removeDraftRow();
							myView.invalidateViews();
							adapter.notifyDataSetChanged();
							myView.setSelection(messages.size()-1);

							break;

						default:
							break;
						}
						// Runs after every choice; Delete has already opened its own confirmation
						// dialog by this point.
						dialog.dismiss(); //This closes the dialog
					}
				}
			};

			MultiMessage multiMessage = new MultiMessage(context, context.getString(R.string.message_options), items, ls);
			multiMessage.Show();
		}

		return true;
	}

	/**
	 * Fragment has no back callback of its own, so this runs only when something calls it.
	 * Non-empty text updates the existing draft or adds a new one. Empty text deletes any existing
	 * draft, and with no draft nothing is written. The activity closes in every case.
	 */
	public void onBackPressed() {
		String messageBodyText = messageBody.getText().toString();
		boolean bodyEmpty = messageBodyText.length() > 0 ? false : true;
		if(!bodyEmpty){
			//Save draft or update draft
			if(draftMessage != null){
				//Update draft
				draftMessage.setMessageBody(messageBodyText);
				draftMessage.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusDraft);
				draftMessage.setTimeStamp(getTimeStamp());
				dbHelper.UpdateMessage(draftMessage);

			}else{
				//Save draft
				CicMessage message = new CicMessage();
				message.setConversationID(conversationID);
				// Like outgoing rows in SendMessage, a new draft stores the user's own username as
				// its contact number, with direction 1.
				message.setContactNumber(settingsInstance.getUsername());
				message.setMessageBody(messageBodyText);
				message.setMessageDirection(1);
				message.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusDraft);
				message.setTimeStamp(getTimeStamp());
				dbHelper.addMessage(message);
			}			
		}else{
			if(draftMessage != null){
				//delete the message from database
				dbHelper.deleteMessage(draftMessage);
			}
		}
		getActivity().finish();
	}


	@Override
	public void onResume(){
		super.onResume();
		// Opening the conversation clears SMS notifications and resets its unread count to 0.
		notificationHelper.clearSMS();
		CicConversation conv = dbHelper.getConversationsForNumber(number);
		conv.setUnread(0);
		dbHelper.updateConversation(conv);
	}


	/**
	 * Reloads the rows for this conversation, takes the draft out again, scrolls to the newest row
	 * and marks the conversation read, since the user is looking at it.
	 */
	private BroadcastReceiver messageStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if("cicero_new_message".equals(intent.getAction())){
				messages.clear();
				messages.addAll(dbHelper.getAllMessagesForConversationID(conversationID));
				removeDraftRow();
				myView.invalidateViews();
				adapter.notifyDataSetChanged();
				myView.setSelection(messages.size()-1);
				CicConversation conv = dbHelper.getConversationsForNumber(number);
				conv.setUnread(0);
				dbHelper.updateConversation(conv);
			}


		}
	};


	/**
	 * Builds emoticons from three arrays that share one index; the names and texts arrays must
	 * have at least as many entries as the resource id array.
	 */
	private void initEmoticons(){
		String[] mSmileyTexts = getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_TEXTS);
		String[] mSmileyNames = getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_NAMES);
		_Emoticons = new Emoticon[SmileyParser.DEFAULT_SMILEY_RES_IDS.length];
		for(int i=0; i<SmileyParser.DEFAULT_SMILEY_RES_IDS.length; i++){
			_Emoticons[i] = new Emoticon(mSmileyNames[i], SmileyParser.DEFAULT_SMILEY_RES_IDS[i], mSmileyTexts[i]);
		}
		emo_adapter = new EmoticonAdapter(context, _Emoticons);
	}


	/**
	 * Reuses the draft row when there is one, changing its state from draft to unknown. Otherwise
	 * it adds a new outgoing row with direction 1. In both cases the broadcast carries the row id
	 * as its reference.
	 */
	private void SendMessage(String messageBody){
	    long msgID; // Database ID of the message (the draft's, or that of a newly added message).
		if(draftMessage != null){
			draftMessage.setMessageBody(messageBody);
			draftMessage.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown);
			draftMessage.setTimeStamp(getTimeStamp());
			dbHelper.UpdateMessage(draftMessage);
			msgID = draftMessage.getId();
			draftMessage = null;
		}else{
			CicMessage message = new CicMessage();
			message.setConversationID(conversationID);
			message.setContactNumber(settingsInstance.getUsername());
			message.setMessageBody(messageBody);
			message.setMessageDirection(1);
			message.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown);
			message.setTimeStamp(getTimeStamp());
			msgID = dbHelper.addMessage(message);
		}
		
		// msgID is now the ID of a database entry matching the message; it is sent as the message reference.

        Intent messageIntent = new Intent("com.cicero.send.new.message");
        messageIntent.setPackage(context.getPackageName());
        messageIntent.putExtra("com.cicero.message.number", number);
        messageIntent.putExtra("com.cicero.message.body", messageBody);
        messageIntent.putExtra("com.cicero.message.report", false);
        // The long id is cast to int for the reference extra.
        messageIntent.putExtra("com.cicero.message.reference", (int)msgID);
		context.sendBroadcast(messageIntent);
	}

	/**
	 * load contact cursor, so we can find the picture
	 * @param contactNum the number of the contact that we are searching
	 */
	private Cursor getContactCursor(String contactNum) {

		// Returns a cursor on the first PhoneLookup row for the number, or null; the caller closes
		// it.
		ContentResolver cr = context.getContentResolver();

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(contactNum));

		Cursor contactLookupCursor = null;
		
		// Only lookup if the number is likely to be correct.
		if (contactNum == null ||
				contactNum.isEmpty() ||
				contactNum.equals("-1") ||
				contactNum.equals("-2") ||
				contactNum.equals("Anonymous") ||
				contactNum.startsWith("Unavailable") ||
				contactNum.startsWith("Private number") ||
				contactNum.startsWith("Dolt nummer") ||
				contactNum.startsWith("Okant nummer")) {

			// Do nothing (keep contactLookupCursor as null).
		}
		else {
			// If we reach here, the number should be realistic enough to try a lookup.
			contactLookupCursor = cr.query(uri, null, null, null, null);
		}

		if(contactLookupCursor != null){
			// A cursor with no rows is closed here and returned as null, so callers only need to
			// check for null.
			if (!contactLookupCursor.moveToFirst()) {
				contactLookupCursor.close();
				contactLookupCursor = null;
			}
		}
		return contactLookupCursor;
	}
}
