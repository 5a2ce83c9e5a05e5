/*
 * Holds one message's data for the messaging screens: contact name and number, body, direction,
 * conversation and contact IDs, and a TMessageStatus. Setting the epoch-millisecond timestamp also
 * builds a short display label relative to the current date, and getLocTimeStamp returns that
 * label. The status can be set directly or from an integer code that setMessageState maps onto
 * TMessageStatus.
 */
package com.fenmeria.messaging;

import com.fenmeria.ciceroutilslib.LogCat;
import com.fenmeria.supra.CiceroServiceSupra.TMessageStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CicMessage {
	int id;
	String contactName;
	String contactNumber;
	String messageBody;
	/**
	 * MessagesDetailAdapter compares this to 1 to choose the sent layout, and the status switches
	 * in both adapters treat 0 as a received message.
	 */
	int messageDirection;
	public final int STATE_PENDING = 0;
	public final int STATE_DELIVERED = 1;
	public final int STATE_FAILED = 2;
	long timeStamp = 0;
	String locTimeStamp = null;
	int conversationID;
	int contactID;
	TMessageStatus messageState = TMessageStatus.EMessageStatusUnknown;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactNumber() {
		return contactNumber;
	}
	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public long getTimeStamp() {
		return timeStamp;
	}

	public String getLocTimeStamp() {
		// The label stays null when no timestamp was ever set, so callers get an empty string
		// instead.
		return (locTimeStamp == null)? "" : locTimeStamp;
	}

	/**
	 * The label is built against the clock at the time of this call, in the default time zone and
	 * locale, and is not refreshed later. A message from today at 14:05 becomes "14:05", one from
	 * earlier this year becomes "3 Feb", and one from another year gets the same with the
	 * four-digit year appended.
	 */
	public void setTimeStamp(long aTimeStamp) {
		timeStamp = aTimeStamp;
		// Cleared first so that a formatting failure leaves it null and triggers the log below.
		locTimeStamp = null;

		Date date = new Date(timeStamp);
		if(date != null)
		{
			Calendar cAsset = new GregorianCalendar();
			Calendar cNow = new GregorianCalendar();
			cAsset.setTime(date);
			cNow.setTime(new Date());
			SimpleDateFormat sdf;

			boolean sameDate = false;
			boolean sameYear = false;

			if(cAsset.get(Calendar.YEAR) == cNow.get(Calendar.YEAR))
			{
				sameYear = true;
				// Day and month are compared only when the years already match, so the same
				// day-of-month in another year is never treated as today.
				if((cAsset.get(Calendar.DATE) == cNow.get(Calendar.DATE)) && (cAsset.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)))
					sameDate = true;
			}

			if(sameDate)
			{
				sdf = new SimpleDateFormat("HH:mm");
				locTimeStamp = sdf.format(date);
			}
			else if(sameYear)
			{
				sdf = new SimpleDateFormat("d MMM");
				locTimeStamp = sdf.format(date);
			}
			else
			{
				sdf = new SimpleDateFormat("d MMM yyyy");
				locTimeStamp = sdf.format(date);
			}
		}
		if(locTimeStamp == null)
		{
			LogCat.d("CicMessage", "Failed to Construct Timestamp", 0);
		}
	}
	public int getContactID() {
		return contactID;
	}
	public void setContactID(int contactID) {
		this.contactID = contactID;
	}
	public int getConversationID() {
		return conversationID;
	}
	public void setConversationID(int conversationID) {
		this.conversationID = conversationID;
	}
	public TMessageStatus getMessageState() {
		return messageState;
	}
	/**
	 * Only codes 1, 2 and 3 map to Sent, SendingFailed and Draft; 0, negatives and any other value
	 * become Unknown.
	 */
	public void setMessageState(int messageState) {
		switch(messageState)
		{
		case 1:
			this.messageState = TMessageStatus.EMessageStatusSent;
			break;
		case 2:
			this.messageState = TMessageStatus.EMessageStatusSendingFailed;
			break;
		case 3:
			this.messageState = TMessageStatus.EMessageStatusDraft;
			break;
		default:
			this.messageState = TMessageStatus.EMessageStatusUnknown;
			break;
		}
	}
	public void setMessageState(TMessageStatus messageState) {
		this.messageState = messageState;
	}
	public int getMessageDirection() {
		return messageDirection;
	}
	public void setMessageDirection(int messageDirection) {
		this.messageDirection = messageDirection;
	}
}
