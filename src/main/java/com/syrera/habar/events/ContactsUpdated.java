/*
 * Holds a list of contacts, set through the constructor or by writing the public field directly.
 */
package com.syrera.habar.events;

import com.syrera.habar.database.Contact;

import java.util.List;

public class ContactsUpdated {
	public List<Contact> contacts;

	public ContactsUpdated() {
		
	}
	
	public ContactsUpdated(List<Contact> contacts) {
		this.contacts = contacts;
	}
}
