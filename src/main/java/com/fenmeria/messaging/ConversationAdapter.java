/*
 * Builds the rows of a conversation list. For each conversation, getView reads the latest message
 * through MessagingDBHelper and looks up the contact number in the device contacts to get a
 * display name and a rounded avatar. It caches the name, avatar and initial letter for each number
 * in three maps until Refresh clears them. Each row shows the name, the last message body, an
 * unread badge, a status or timestamp label, and a background that marks the position set through
 * SetCurSelectedPos.
 */
package com.fenmeria.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationAdapter extends ArrayAdapter<CicConversation> {
	private LayoutInflater vi;
	private Context context;
	private ArrayList<CicConversation> conversations;
	RoundedAvatarDrawable icon;
	RoundedAvatarDrawable icon_not_saved;
	/**
	 * These per-number caches are filled together in getView and emptied only by Refresh; a hit in
	 * photoBook is taken to mean all three hold the number.
	 */
	HashMap<String, RoundedAvatarDrawable> photoBook = null;
	HashMap<String, String> nameBook= null;
	HashMap<String, String> letterBook = null;
	MessagingDBHelper helper;
	/**
	 * -1 means no row is selected.
	 */
	int curSelectedPos = -1;
	Settings settingsInstance = null;

	public int getViewTypeCount() {
		return 1;
	}
	
	public ConversationAdapter(Context aContext, ArrayList<CicConversation> aConversations) {
		super(aContext, 0, aConversations);

		context = aContext;
		conversations = aConversations;
		settingsInstance = (Settings)Customization.getSingletonClassInstance(context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);
		helper = new MessagingDBHelper(aContext);
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Convert the default contact picture to a RoundedAvatarDrawable
		int iMESSAGE_ROW_CONTACT_PIC_SIZE_IN_DP = 50;

		// Converts 50 dp to pixels for this screen's density, so a density of 2.0 gives 100 px
		// avatars.
		int iContactPicSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iMESSAGE_ROW_CONTACT_PIC_SIZE_IN_DP, context.getResources().getDisplayMetrics());

		Bitmap b_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
		this.icon = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon, iContactPicSize, iContactPicSize));

		Bitmap b_icon_not_saved = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
		this.icon_not_saved = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon_not_saved, iContactPicSize, iContactPicSize));

		photoBook= new HashMap< String, RoundedAvatarDrawable>();
		nameBook= new HashMap< String, String>();
		letterBook = new HashMap<String, String>();
	}

	/**
	 * Clears the contact caches so the next bind queries the contacts again; it does not redraw
	 * the list itself.
	 */
	public void Refresh()
	{
		photoBook.clear();
		nameBook.clear();
		letterBook.clear();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		Log.d("XXXXXXXXXXXXXX", "getView positon:" + position);
		CicConversation conv = conversations.get(position);
		ViewHolder holder = null;
		// Queried on every bind, including recycled rows, so each visible row costs one database
		// read.
		CicMessage latestMessage = helper.getLastMessageForConversation(conv.getId());

		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView =  vi.inflate(R.layout.message_row, null);
			holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);
			holder.contactName = (TextView) convertView.findViewById(R.id.displayname);
			holder.messageBody = (TextView) convertView.findViewById(R.id.message_body);
			holder.timestamp = (TextView) convertView.findViewById(R.id.date);
			holder.newmsg_pic = (ImageView) convertView.findViewById(R.id.newmsg_pic);
			holder.newmsg_txt = (TextView) convertView.findViewById(R.id.newmsg_txt);
			holder.letter_txt = (TextView) convertView.findViewById(R.id.letter);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// For a view whose tag is not a ViewHolder, only the selection background is set and the
		// row contents are left as they were.
		if(holder == null)
		{
			if(position == curSelectedPos)
			{
				convertView.setBackgroundResource(R.drawable.list_item_selected_background);
			}
			else
				convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);
			
			return convertView;
		}

		final String contactNumber = conv.getContactNumber();
		String name = null;
		RoundedAvatarDrawable photo = null;
		String letter = "";
		// Null numbers map to the literal key "null" for the cache lookups.
		String key_number = (contactNumber == null) ? "null": contactNumber;

		photo = photoBook.get(key_number);
		name = nameBook.get(key_number);
		letter = letterBook.get(key_number);
		if(letter == null)
		{
			letter = "";
		}
		
		// Rows with no number get only the selection background; name, body and timestamp are not
		// updated.
		if(contactNumber == null)
		{
			if(position == curSelectedPos)
			{
				convertView.setBackgroundResource(R.drawable.list_item_selected_background);
			}
			else
				convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);
			return convertView;
		}
		
	    // Photo is never cached as null, because it falls back to an icon below, so null here
	    // means the number has not been looked up since the last Refresh.
	    if(photo == null)
		{
			// get names and pictures
			Cursor cur = getContactCursor(contactNumber);
			if(cur != null)
			{
				// getContactCursor has already moved the cursor to its first row, which is the
				// first matching contact.
				int id = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				name = cur.getString(id);
				int iMESSAGE_ROW_CONTACT_PIC_SIZE_IN_DP = 50;
				int iContactPicSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iMESSAGE_ROW_CONTACT_PIC_SIZE_IN_DP, context.getResources().getDisplayMetrics());
				
				photo = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(context, cur, iContactPicSize, iContactPicSize);
				cur.close();
			}
			// Without a contact photo, the default avatar carries a letter: the first character of
			// the contact name, "V" for the voicemail number, or no letter with the not-saved icon
			// for an unknown number.
			if(photo == null)
			{
				photo = icon;
				if((name != null) && (!name.isEmpty()))
				{
					letter = name.substring(0, 1);
				}
				else if((contactNumber != null) && (!contactNumber.isEmpty()))
				{
					if(contactNumber.compareTo(settingsInstance.getVoIPVoicemailNum()) == 0)
					{
						letter = "V";
					}
					else
					{
						letter = "";
						photo = icon_not_saved;
					}
				}
			}
			// Numbers with no contact entry are labelled with the voicemail menu string or with
			// the raw number.
			if(name == null)
			{
				if((contactNumber != null) && (contactNumber.compareTo(settingsInstance.getVoIPVoicemailNum()) == 0))
					name = context.getString(R.string.voicemail_menu);
				else
					name = contactNumber;
			}

			// All three values are cached together, including the fallback icon, so unknown
			// numbers are not queried again on later binds.
			photoBook.put(key_number,  photo);
			nameBook.put(key_number,  name);
			letterBook.put(key_number, letter);
		}

		// The unread count appears as badge text, so 3 unread messages show "3".
		if(conv.getUnread() > 0)
		{
			holder.newmsg_pic.setVisibility(View.VISIBLE);
			holder.newmsg_txt.setText(Integer.toString(conv.getUnread()));
			holder.newmsg_txt.setVisibility(View.VISIBLE);
		}
		else
		{	
			// Read rows get the purple selector text colour and hide the badge.
			holder.contactName.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_purple_text));
			holder.newmsg_pic.setVisibility(View.INVISIBLE);
			holder.newmsg_txt.setVisibility(View.INVISIBLE);
		}

		holder.contactName.setText(name);
		holder.messageBody.setText(latestMessage.getMessageBody());
		holder.letter_txt.setText(letter);

		try
		{
			if(photo != null)
				holder.contactPic.setImageDrawable(photo);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// The timestamp cell doubles as a status label. Unknown with direction 0 shows the time,
		// Unknown with any other direction shows the pending string, Sent shows the time, and
		// failed and draft show coloured text in place of the time.
		switch(latestMessage.getMessageState())
		{
		case EMessageStatusUnknown:
                       if( latestMessage.getMessageDirection() == 0)
                       {
                            holder.timestamp.setTextAppearance(context, R.style.RecentTime);
                            holder.timestamp.setText(latestMessage.getLocTimeStamp());
                       }
                       else {
                            holder.timestamp.setTextAppearance(context, R.style.RecentTime);
                            holder.timestamp.setText(R.string.msg_pending);
                       }
		       break;
		case EMessageStatusSent:
            holder.timestamp.setTextAppearance(context, R.style.RecentTime);
            holder.timestamp.setText(latestMessage.getLocTimeStamp());
		    break;
		case EMessageStatusSendingFailed:
			holder.timestamp.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_red_text));
		       holder.timestamp.setText(R.string.msg_failed);
		       break;
		case EMessageStatusDraft:
			holder.timestamp.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_orange_text));
	       		holder.timestamp.setText("Draft");
		       break;
		             default:
		       {
                            holder.timestamp.setTextAppearance(context, R.style.RecentTime);
		            holder.timestamp.setText(latestMessage.getLocTimeStamp());
		       }
		}

		// Set on every bind because a recycled view keeps the background of the row it last
		// showed.
		if(position == curSelectedPos)
		{
			convertView.setBackgroundResource(R.drawable.list_item_selected_background);
		}
		else
			convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);

		return convertView;
    }

    /**
     * Only stores the position and returns the previous one (-1 initially); the list must be
     * redrawn for the backgrounds to change.
     */
    public int SetCurSelectedPos(int curSelectedPos) {
		int oldPos = this.curSelectedPos;
		this.curSelectedPos = curSelectedPos;
    	return oldPos;
	}
	

	public static class ViewHolder
    {
    	TextView contactName;
    	TextView messageBody;
    	TextView timestamp;
    	ImageView contactPic;
    	TextView newmsg_txt;
    	ImageView newmsg_pic;
    	TextView letter_txt;
    }
    
    /**
     * Returns a cursor already on its first matching row, or null when the number is a placeholder
     * or has no match; the caller must close any non-null cursor.
     */
    private Cursor getContactCursor(String contactNum)
    {
    	Cursor pCur = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNum));
        // Placeholder values such as "-1", "-2", "Anonymous" and the listed withheld-number
        // prefixes are never passed to the contacts lookup.
        if( (contactNum != null) && (!contactNum.isEmpty()) 
        	&& !contactNum.equals("-1") 
        	&& !contactNum.equals("-2") 
        	&& !contactNum.equals("Anonymous")  
        	&& !contactNum.startsWith("Unavailable") 
        	&& !contactNum.startsWith("Private number")
        	&& !contactNum.startsWith("Dolt nummer")
        	&& !contactNum.startsWith("Okant nummer"))
 	{
            pCur = cr.query(uri, null, null, null, null);
        }
        
        // An empty result is closed here, so callers only ever see null or a positioned cursor.
        if(pCur != null && !pCur.moveToFirst()) {
        	pCur.close();
        	pCur = null;
            }
        
        return pCur;
    }
}
