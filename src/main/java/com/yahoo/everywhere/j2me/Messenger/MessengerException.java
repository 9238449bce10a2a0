/*
 * Checked exception for messenger operations, optionally carrying a message text.
 */
package com.yahoo.everywhere.j2me.Messenger;

public class MessengerException extends java.lang.Exception {
	MessengerException() {
	}

	MessengerException( String header ) {
		super(header);
	}

}
