/*
 * Callback that PeopleList invokes after its contact lists reload.
 */
package com.fenmeria.contacts;

public interface PeopleListObserver {

	public void ListUpdated();
	
}
