package com.fenmeria.messaging;

/**
 * One SMS thread, identified by its database id and holding the remote number and the count of
 * unread messages.
 */
public class CicConversation {
	int id;
	String contactNumber;
	int unread;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getContactNumber() {
		return contactNumber;
	}
	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
}
