package com.ralvivan.readcard.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the NFC link to a card held to the phone: the connection state that NfcB inherits
 * from BasicTagTechnology, which would otherwise ask the NFC service.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class NfcLinkStandIn {
	private boolean connected;

	@Implementation
	protected void connect() {
		connected = true;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void close() {
		connected = false;
	}
}
