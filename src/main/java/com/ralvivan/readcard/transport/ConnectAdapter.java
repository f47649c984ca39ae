package com.ralvivan.readcard.transport;

import java.io.IOException;

/**
 * A link to the card reader: Bluetooth, USB OTG or NFC.
 */
public abstract class ConnectAdapter {

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract void close();

	/**
	 * Sends a frame and, when needRes is set, returns the reader's answer. iSpecial 1 reads the
	 * card's fixed-size file stream.
	 */
	public abstract byte[] sendAndReceive(byte[] send, boolean needRes, int iSpecial) throws IOException;

	/**
	 * Keeps an idle reader awake.
	 */
	public abstract void keepAlive();

	/**
	 * Tells the reader that a read was broken off.
	 */
	public abstract void sendAbort(byte[] data);
}
