/*
 * Lists the messages of one conversation as chat rows. getItemViewType sends direction 1 to the
 * sent layout, parsed with SmileyParserW, and every other direction to the received layout, parsed
 * with SmileyParser. getView fills a new row according to its layout, while a recycled row has its
 * timestamp or status label and its body set again for the new message. For sent rows, the
 * status-to-label rules match ConversationAdapter, with fixed colours for failed and draft.
 */
package com.fenmeria.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.SmileyParser;
import com.fenmeria.utils.SmileyParserW;

import java.util.ArrayList;

public class MessagesDetailAdapter extends ArrayAdapter<CicMessage>{

	private LayoutInflater vi;
	private Context context;
	private ArrayList<CicMessage> messages;
	private SmileyParser smileyParser;
	private SmileyParserW smileyParserW;

    /**
     * Must equal the number of distinct values getItemViewType returns (0 and 1), so the list only
     * recycles a view into a row with the same layout.
     */
    public int getViewTypeCount() {
        return 2;
    }
    
    public MessagesDetailAdapter(Context aContext, ArrayList<CicMessage> aMessages) {
        super(aContext, 0, aMessages);

        context = aContext;
        messages = aMessages;
        
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        smileyParser = new SmileyParser(context);
        smileyParserW = new SmileyParserW(context);
    }

    @Override
    public int getItemViewType(int position) {

        int type;
        CicMessage msg = messages.get(position);

        // A null entry is treated as received, type 0.
        if (msg != null) {
        	type = (msg.getMessageDirection() == 1)? 1 : 0;
        } else {
            type = 0;
        }

        return type;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        CicMessage msg = messages.get(position);

      // In new rows, received rows always show the time whatever the status, while sent rows pick
      // their label from the status.
      if (convertView == null) 
        {
            	
            ViewHolder holder = new ViewHolder();
        	
            switch (type) {
                case 0:
                    convertView = vi.inflate(R.layout.message_detail_row, null);
                	holder.messageBody = (TextView)convertView.findViewById(R.id.message_body);
                	holder.timestamp = (TextView)convertView.findViewById(R.id.date);
                	holder.timestamp.setTextAppearance(context, R.style.RecentTime);
                	holder.timestamp.setText(msg.getLocTimeStamp());
                    holder.messageBody.setText(smileyParser.addSmileySpans(msg.getMessageBody()));
                    break;
                case 1:
                    convertView = vi.inflate(R.layout.message_detail_row_sent, null);
                	holder.messageBody = (TextView)convertView.findViewById(R.id.message_body);
                	holder.timestamp = (TextView)convertView.findViewById(R.id.date);
                	holder.timestamp.setTextAppearance(context, R.style.RecentTime);
          		switch(msg.getMessageState())
          		{
          		// Unknown with direction 0 would show the time, but in this sent branch the
          		// direction is 1, so Unknown shows the pending string.
          		case EMessageStatusUnknown:
                               if( msg.getMessageDirection() == 0)
                               { 
            		        	holder.timestamp.setText(msg.getLocTimeStamp());
                               }
                               else
                                { 
            		        	holder.timestamp.setText(R.string.msg_pending);
                                }
          		       break;
          		case EMessageStatusSent:
            		       holder.timestamp.setText(msg.getLocTimeStamp());
         		       break;
          		// The failed and draft labels also get a fixed ARGB text colour.
          		case EMessageStatusSendingFailed:
    		        	holder.timestamp.setTextColor(0xFFFF0000);
    		        	// Do not Append the Timestamp if Message Failed
            		        holder.timestamp.setText(R.string.msg_failed);
            		      break;
          		case EMessageStatusDraft:
        		        	holder.timestamp.setTextColor(0xFFFF00FF);
        		        	// Do not Append the Timestamp if Message is a Draft
                		        holder.timestamp.setText("Draft");
                		      break;
          		default:
            		        holder.timestamp.setText(msg.getLocTimeStamp());
                }
            	holder.messageBody.setText(smileyParserW.addSmileySpans(msg.getMessageBody()));
                    break;
            }
        	// The holder is tagged after it is filled, so later recycles of this view can skip
        	// findViewById.
        	convertView.setTag(holder);

        } else {
                               
            // The list only hands back a view of the same type, so the holder's views match this
            // row's layout.
            ViewHolder holder = (ViewHolder) convertView.getTag();
                               
            // A view without a holder tag is returned unchanged.
            if (holder != null) {
            	// Re-applied on every recycle because the view may last have shown a message with
            	// another status.
            	holder.timestamp.setTextAppearance(context, R.style.RecentTime);
        		// Unlike the new-row path, the status switch runs here for received rows too.
        		switch(msg.getMessageState())
        		{
        		case EMessageStatusUnknown:
                               if( msg.getMessageDirection() == 0)
                               { 
          		        	holder.timestamp.setText(msg.getLocTimeStamp());
                               }
                               else
                               { 
          		        	holder.timestamp.setText(R.string.msg_pending);
                               }
        		       break;
        		case EMessageStatusSent:
   		        	holder.timestamp.setText(msg.getLocTimeStamp());
   		        	break;
        		case EMessageStatusSendingFailed:
	        		holder.timestamp.setTextColor(0xFFFF0000);
	        		// Do not Append the Timestamp if Message Failed
	        		holder.timestamp.setText(R.string.msg_failed);
	        		break;
        		case EMessageStatusDraft:
	        		holder.timestamp.setTextColor(0xFFFF00FF);
	        		// Do not Append the Timestamp if Message is a Draft
	        		holder.timestamp.setText("Draft");
	        		break;
        		default:
      		        holder.timestamp.setText(msg.getLocTimeStamp());
              }

              // The type picks the parser that matches the layout the view was inflated with.
              if (getItemViewType(position) == 0) {
                	holder.messageBody.setText(smileyParser.addSmileySpans(msg.getMessageBody()));
               } else {

              	holder.messageBody.setText(smileyParserW.addSmileySpans(msg.getMessageBody()));
               }

            }

        }
        
        return convertView;

    }

    public static class ViewHolder
    {
    	TextView messageBody;
    	TextView timestamp;
    }
}
