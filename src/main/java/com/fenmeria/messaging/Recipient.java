package com.fenmeria.messaging;

/**
 * A message recipient. rName stays null when the number is not a saved contact.
 */
public class Recipient {
	public String rNumber;
	public String rName;
}
