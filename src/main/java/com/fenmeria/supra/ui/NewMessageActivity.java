/*
 * Composes and sends a text message. Recipients come from an autocomplete field over the contact
 * list, from the system contact picker, or from a number passed in the launching intent, and the
 * body is typed into a length-limited box. On send, each recipient's number is normalized and
 * matched to a stored conversation, or a new one is created. The body is split into chunks of the
 * configured maximum length, and each chunk is saved through MessagingDBHelper and broadcast for
 * delivery, with its database id as the reference. Back either finishes, asks whether to discard,
 * or saves a draft, depending on whether the body and the recipient list are empty. The recipient
 * field also shows a summary of the chosen recipients while the body has focus, and
 * showing_recipientsText records that state so the summary is cleared before it could be read as a
 * number.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.contacts.PeopleList;
import com.fenmeria.messaging.CicConversation;
import com.fenmeria.messaging.CicMessage;
import com.fenmeria.messaging.Emoticon;
import com.fenmeria.messaging.EmoticonAdapter;
import com.fenmeria.messaging.MessagingDBHelper;
import com.fenmeria.messaging.Recipient;
import com.fenmeria.messaging.RecipientAdapter;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DecisionMessage;
import com.fenmeria.utils.DecisionMessageObserver;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.MultiWordAutoCompleteView;
import com.fenmeria.utils.PhoneNunSimpleAdapter;
import com.fenmeria.utils.SmileyParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NewMessageActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener
{
	/**
	 * Request code for the contact picker; onActivityResult matches on it.
	 */
	private static final int CONTACT_PICKER_RESULT = 139576556;
	
	Button addContact; 
	Button sendButton;
	EditText textInput;
	ListView recipientLV;
	LinearLayout linLayout;
	LinearLayout.LayoutParams lp;
	
	RecipientAdapter rec_adapter;
	EmoticonAdapter emo_adapter;
	
	MultiWordAutoCompleteView addED;
	private ArrayList<Map<String, String>> mPeopleList;
	private PhoneNunSimpleAdapter mAdapter;
	
	Emoticon [] _Emoticons = null;
	private ArrayList<Recipient> recipients;
	MessagingDBHelper dbHelper;
	Settings settingsInstance = null;
	/**
	 * True while addED holds the summary from addRecepientText, such as "5551234 and 2 more",
	 * rather than typed text.
	 */
	boolean showing_recipientsText = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_screen);
		
		if(!KeypadActivity.isTablet(this))
		{
			//lock the screen to portrait if not a tablet
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		settingsInstance = (Settings) Customization.getSingletonClassInstance(this,
				R.string.customization_com_fenmeria_settingsstoragelib_Settings,
				null, 
				null);
		
		dbHelper = new MessagingDBHelper(this);
	
		addContact = (Button)findViewById(R.id.add_button);
		addContact.setOnClickListener(this);
		
		textInput = (EditText)findViewById(R.id.text_box_input);
		textInput.setOnFocusChangeListener(this);
		
		InputFilter[] filterArray = new InputFilter[1];
		// Caps the body at the configured maximum message length.
		filterArray[0] = new InputFilter.LengthFilter(settingsInstance.getMaxMessageLen());
		textInput.setFilters(filterArray);
		
		sendButton = (Button)findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);
		
		addED = (MultiWordAutoCompleteView) findViewById(R.id.add_edittext);
		// Lets the autocomplete field complete each space-separated word separately.
		addED.setSeparator(" ");
		addED.setOnItemClickListener(this);
		addED.setOnFocusChangeListener(this);
		
		int color = getResources().getColor(android.R.color.black);
		
		addED.setTextColor(color);
		
		initEmoticons();
		
		recipientLV = (ListView)findViewById(R.id.recipient_list);
		recipients = new ArrayList<Recipient>();
		rec_adapter = new RecipientAdapter(this, recipients, recipientLV);
		recipientLV.setAdapter(rec_adapter);
		
		// Reads the static gPeopleList through Customization; its filter list is a list of maps
		// with Name, Phone and Type keys, which feed the autocomplete rows.
		PeopleList peopleList = (PeopleList)Customization.GetStaticMember(this,
				  R.string.customization_com_fenmeria_supra_CiceroServiceSupra,
				  "gPeopleList");
		
		mPeopleList = peopleList.getFilterList();
		
		mAdapter = new PhoneNunSimpleAdapter(
	              this,
	              mPeopleList,
	              R.layout.single_contact,
	              new String[] { "Name", "Phone", "Type" },
	              new int[] { R.id.ccontName, R.id.ccontNo, R.id.ccontType });

		addED.setAdapter(mAdapter);
		
		linLayout = (LinearLayout)this.findViewById(R.id.add_grid_holder);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// A forwarded body prefills the text box. A passed number becomes a recipient, and focus
		// then moves to the body, which can fire onFocusChange to hide the add row and show the
		// summary.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String fwdBody = extras.getString("com.cicero.message.body");
			if(fwdBody != null) textInput.setText(fwdBody);
			
			String toNumber = extras.getString("com.cicero.message.number");
			if(toNumber != null)
			{
				addRecipient(toNumber);
				textInput.requestFocus();
			}
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		String messageBodyText = textInput.getText().toString();
		if(messageBodyText == null) messageBodyText = "";
		
		int viewId = v.getId();
		if (viewId == R.id.add_button)
		{
			// Drops the summary text first so that it is not added below as if it were a number.
			if(showing_recipientsText)
			{
				showing_recipientsText = false;
				addED.setText("");
			}
			
			String lastNum = addED.getText().toString();
			// Typed text becomes a recipient directly; an empty field opens the phone-number
			// picker instead.
			if(lastNum.length() > 0) addRecipient(lastNum);
			else
			{
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				startActivityForResult(intent, CONTACT_PICKER_RESULT);
			}
		}
		else if (viewId == R.id.send_button)
		{
			if(messageBodyText.length() > 0)
			{
				//need to do some checks to see if we are trying to send a message for a conversation that doesn't exists
				//if that is the case then we must create the conversation and get it's new id.
				if(recipients.size() == 0)
				{
					// Sending needs at least one recipient; the body is kept so the user can add
					// one.
					Toast.makeText(getApplicationContext(), getString(R.string.msg_pls_add_conctact), Toast.LENGTH_LONG).show();
				}
				else if(!ServiceInfo.getRegisteredState())
				{
					// Both callbacks are empty, so the dialog only informs the user and the
					// activity stays open.
					InfoMessageObserver observer = new InfoMessageObserver()
					{
						public void OnDaClick(DialogInterface dialog, int which)
						{
						
						}
						
						public void OnDaDismiss(DialogInterface dialog)
						{
							
						}
						
					};
					
					InfoMessage infoMessage = new InfoMessage(this, observer, getResources().getString(R.string.send_message), getString(R.string.sms_no_internet));
					infoMessage.Show();
				}
				else
				{
					InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);

					// Hides the soft keyboard before the activity moves on to the conversation or
					// finishes.
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								    
					for(Recipient recipient : recipients)
					{
						//remove spaces, hyphens, and ()
						String number = recipient.rNumber.replaceAll("[\\s\\-()]", "");
						
						// -1 means no stored conversation matched. One is added, then the search
						// is repeated to learn its new id, because the id is not taken from
						// addConversation.
						int conNum = checkConversationsForMatch(number);
						if(conNum == -1)
						{
							CicConversation newConversation = new CicConversation();
							newConversation.setContactNumber(number);
							dbHelper.addConversation(newConversation);
							conNum = checkConversationsForMatch(number);
						}
					
						int maxMsgLen = settingsInstance.getMaxMessageLen();

						int start;
						// With maxMsgLen 160 and a 350-character body, the loop sends 0–160 and
						// 160–320, stops at start 320 because 30 is not more than 160, and the
						// line below sends 320–350. A body of exactly 160 skips the loop and goes
						// out as one message.
						for(start = 0; (messageBodyText.length() - start) > maxMsgLen; start += maxMsgLen)
						{
							String messagePart = messageBodyText.substring(start, start + maxMsgLen);

							SendMessage(number, messagePart, conNum);
						}

						SendMessage(number, messageBodyText.substring(start), conNum);

						//automatically open the conversation if this is only message to a single recipeint
						if(recipients.size() == 1)
						{
							// Only a single-recipient send opens the conversation; with several
							// recipients the activity just finishes.
							Intent intentMessagesActivity = new Intent(this,MessagesDetailsActivity.class); 
							intentMessagesActivity.putExtra("conversationID", conNum);
							intentMessagesActivity.putExtra("con_phone_number",number);
							startActivity(intentMessagesActivity);
						}
					}
					
					// Finishes once every recipient has been sent all of its chunks.
					finish();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) 
	{
	    super.onActivityResult(reqCode, resCode, data);
	    switch (reqCode) 
	    {
	    	case (CONTACT_PICKER_RESULT):
              {
                // A cancelled pick or a missing result leaves the recipient list unchanged.
                if (resCode == Activity.RESULT_OK && data != null) 
                {
                    Uri uri = data.getData();

                    if (uri != null) 
                    {
                      Cursor c = null;
                      try 
                      {
                        // Reads only the first row of the picked phone entry; its number is column
                        // 0.
                        c = getContentResolver().query(uri, new String[]{ 
                          Phone.NUMBER,Phone.TYPE }, null, null, null);

                        if (c != null && c.moveToFirst()) 
                        {
                          String number = c.getString(0);
                          c.getInt(1);
                          
                          addRecipient(number);
    					  textInput.requestFocus();
    					  // Shows the recipient summary in the add field, since focus has moved to
    					  // the body.
    					  addRecepientText();
                        }
                      } 
                      finally 
                      {
                        // The cursor is closed even if reading it throws.
                        if (c != null) 
                        {
                          c.close();
                        }
                      }
                    }
                }
                break;
              }
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int displayed_person_no,
            long id) 
	{
		String selectedNumber = null;
		// Each adapter item is one of the Name/Phone/Type maps; only the Phone value is taken.
		Map<String, String> selectedObject = (Map<String, String>)listView.getItemAtPosition(displayed_person_no);
		
		Set<String> keys = selectedObject.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			String value = selectedObject.get(key);
			
			if (key.equals("Name")) 
			{
			} 
			else if (key.equals("Phone")) 
			{
				selectedNumber = value;
			}
		}

		// Stays null when the map has no Phone key, and then nothing is added.
		if(selectedNumber != null)
		{
		  addRecipient(selectedNumber);
		  textInput.requestFocus();
		}
	}
	
	private long getTimeStamp() 
    {
		Date curDate = new Date();
		// Milliseconds since the epoch, used as the message timestamp.
		long currentTime = curDate.getTime();//in ms
		
		return currentTime;
	}
	
	/**
	 * Scans every stored conversation in order and returns the id of the first one whose number
	 * contains aNumber as a substring; for example, a stored "0123456789" matches "3456789".
	 * Returns -1 if none match.
	 */
	private int checkConversationsForMatch(String aNumber)
	{
		int conversationID = -1;
		for (CicConversation element : dbHelper.getAllConversations()) 
		{
			if(element.getContactNumber().contains(aNumber)) 
			{
				conversationID = element.getId();
				break;
			}
		}
		
		return conversationID;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Below API level 5 the framework does not call onBackPressed, so the back key is routed
		// to it by hand; super still handles the key afterwards.
		if (Build.VERSION.SDK_INT < 5)
		{
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	        {
	            onBackPressed();
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
		boolean bodyEmpty = false;
		boolean addressEmpty = false;
		
		// Only an empty body finishes at once. A body with no recipients asks whether to discard
		// it, and a body with recipients is saved as a draft.
		if(textInput.getText().length() <= 0) bodyEmpty = true;
		if(recipients.size() == 0) addressEmpty = true;
		
		if(bodyEmpty) finish();
		else if(addressEmpty)
        {
			// Positive finishes without saving; negative and dismiss leave the activity open with
			// its text.
			DecisionMessageObserver observer = new DecisionMessageObserver()
			{
				public void OnDaClickPositive(DialogInterface dialog, int buttonId)
	  			{
	  				NewMessageActivity.this.finish();
	  			}
	  			public void OnDaClickNegative(DialogInterface dialog, int buttonId)
	  			{
	  				
	  			}
	  			
	  			public void OnDaDismiss(DialogInterface dialog)
	  			{
	  				
	  			}
			};
			
			DecisionMessage decisionMessage = new DecisionMessage(this, observer, R.string.msg_discard, R.string.msg_discard_msg, R.string.str_ok, R.string.str_cancel);
			decisionMessage.Show();
        }
		else
		{
			//need to do some checks to see if we are trying to send a message for a conversation that doesn't exists
			//if that is the case then we must create the conversation and get it's new id.
			String number = recipients.get(0).rNumber;
			// remove spaces, hyphens, and ()
			number = number.replaceAll("[\\s\\-()]", "");
			
			// Only the first recipient gets the draft, found or created with the same lookup that
			// send uses.
			int conversationID = checkConversationsForMatch(number);

			if(conversationID == -1)
			{
				CicConversation newConversation = new CicConversation();
				newConversation.setContactNumber(number);
				dbHelper.addConversation(newConversation);
				conversationID = checkConversationsForMatch(number);
			}
			
			// save the unsent text as a draft
			CicMessage toSend = new CicMessage();
			toSend.setConversationID(conversationID);
			// Like SendMessage, this stores the user's own username as the contact number and uses
			// direction 1.
			toSend.setContactNumber(settingsInstance.getUsername());
			toSend.setMessageBody(textInput.getText().toString());
			toSend.setMessageDirection(1);
			// Marked as a draft rather than as unknown, unlike the messages that send stores.
			toSend.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusDraft);
			toSend.setTimeStamp(getTimeStamp());
			dbHelper.addMessage(toSend);	
			finish();
		}
	}
		
	private void initEmoticons()
	{
		String[] mSmileyTexts = getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_TEXTS);
		
		String[] mSmileyNames = getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_NAMES);
		
		// The names and texts arrays are indexed by the resource-id index, so each must be at
		// least as long as DEFAULT_SMILEY_RES_IDS.
		_Emoticons = new Emoticon[SmileyParser.DEFAULT_SMILEY_RES_IDS.length];
		
		for (int i = 0; i < SmileyParser.DEFAULT_SMILEY_RES_IDS.length; i++) {
			_Emoticons[i] = new Emoticon(mSmileyNames[i], SmileyParser.DEFAULT_SMILEY_RES_IDS[i], mSmileyTexts[i]);
		}
		
		emo_adapter = new EmoticonAdapter(this, _Emoticons);		
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Focus on the add field clears whatever it holds, typed text or summary.
		int viewId = view.getId();
		if (viewId == R.id.add_edittext)
		{
			//clear out the recipient text when focus is given to new recipient
			if(hasFocus) 
			{
				showing_recipientsText = false;
				addED.setText("");
			}
		}
		else if (viewId == R.id.text_box_input)
		{
			if(hasFocus)
			{

				// Leaving the add field for the body commits any typed number as a recipient.
				String curNumber = addED.getText().toString();
				if(curNumber.length() > 0)
				{
					addRecipient(curNumber);
				}
				
				// The add row stays hidden while the body has focus and is shown again when the
				// body loses focus.
				linLayout.setVisibility(View.GONE);
				
				addRecepientText();
			}
			else
			{
				linLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void addRecipient(String aNumber)
	{
		Recipient rec = new Recipient();
		
		PeopleList peopleList = (PeopleList)Customization.GetStaticMember(this,
				  R.string.customization_com_fenmeria_supra_CiceroServiceSupra,
				  "gPeopleList");
		
		rec.rNumber = aNumber;
		// rName stays null when no contact has this number, and the summary then falls back to the
		// number.
		PeopleList.CicContact selectedContact = peopleList.getContactByNumber(aNumber);
		if(selectedContact != null) rec.rName = peopleList.getContactByNumber(aNumber).displayName;
		
		recipients.add(rec);
		addED.setText("");
		
		//This is to adjust the height of the listView so that it looks better when we have multiple recipients
		if(recipients.size() > 1)
		{
			// Converts 100dp to pixels for the current display density.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			recipientLV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		}
		
		// Redraws the rows and tells the adapter that the shared recipients list has grown.
		recipientLV.invalidateViews();
		rec_adapter.notifyDataSetChanged();
	}
	
	private void SendMessage(String number, String body, int conNum)
	{
		// Saves the message in an unknown state before broadcasting, so that its row id exists to
		// serve as the reference.
		CicMessage Msg = new CicMessage();
        Msg.setConversationID(conNum);
        Msg.setContactNumber(settingsInstance.getUsername());
        Msg.setMessageBody(body);
        Msg.setMessageDirection(1);
        Msg.setMessageState(CiceroServiceSupra.TMessageStatus.EMessageStatusUnknown);
        Msg.setTimeStamp(getTimeStamp());
        
        long msgID = dbHelper.addMessage(Msg);
        
        Intent messageIntent = new Intent("com.cicero.send.new.message");
        // the database id of the stored message is used as the reference
        messageIntent.putExtra("com.cicero.message.number", number);
        messageIntent.putExtra("com.cicero.message.body", body);
        // Requests no delivery report for this message.
        messageIntent.putExtra("com.cicero.message.report", false);
        messageIntent.putExtra("com.cicero.message.reference", (int)msgID);
        sendBroadcast(messageIntent);	
	}
	
	private void addRecepientText()
	{
		// With three recipients and no name for the first, numbered "5551234", the field reads
		// "5551234 and 2 more"; with no recipients, the field is left unchanged.
		if(recipients.size() > 0)
		{
			String rText = "";
			Recipient recipient = recipients.get(0);
			if(recipient.rName != null) rText = recipient.rName;
			else rText = recipient.rNumber;
			
			if(recipients.size() > 1) rText += " and " + (recipients.size() - 1) + " more";
			
			addED.setText(rText);
			showing_recipientsText = true;
		}
	}
	
}
