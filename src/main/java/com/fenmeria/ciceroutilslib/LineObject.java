package com.fenmeria.ciceroutilslib;

/**
 * One call line as the in-call screen sees it. callType is a TCallDirection ordinal and lineState
 * a TLineStatus ordinal; an outgoing call keeps the id -1 until the service reports Dialling.
 */
public class LineObject
{
	private int lineID;
	private String phoneNumber;
	private String displayName;
	private int callType;
	private int lineState;
	private String contactName;
	private String label;

	public LineObject(int lineID, String phoneNumber, String displayName, int callType, int lineState)
	{
		this.lineID = lineID;
		this.phoneNumber = phoneNumber;
		this.displayName = displayName;
		this.callType = callType;
		this.lineState = lineState;
	}

	public int getLineID()
	{
		return lineID;
	}

	public void setLineID(int lineID)
	{
		this.lineID = lineID;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getLineState()
	{
		return lineState;
	}

	public void setLineState(int lineState)
	{
		this.lineState = lineState;
	}

	public void setContactName(String contactName)
	{
		this.contactName = contactName;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
