/*
 * Adapts an NfcB tag to ConnectAdapter: setTag supplies the tag, connect opens it, and
 * sendAndReceive passes each command through transceive unchanged and wraps the reply with
 * IdCardParser.wrapWithLength.
 */
package com.ralvivan.readcard.transport;

import android.nfc.tech.NfcB;

import com.ralvivan.readcard.card.parse.IdCardParser;

import java.io.IOException;

public final class NfcConnectAdapter extends ConnectAdapter {

	private NfcB tag = null;

	public final void setTag(NfcB nfcB) {
		this.tag = nfcB;
	}

	@Override
	public final boolean connect() {
		boolean result = false;
		if (this.tag != null) {
			try {
				this.tag.connect();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final boolean isConnected() {
		return this.tag != null && this.tag.isConnected();
	}

	@Override
	public final void close() {
		if (this.tag != null) {
			try {
				this.tag.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// keepAlive and sendAbort both end here, so after either one connect returns false
			// until setTag is called again.
			this.tag = null;
		}
	}

	@Override
	public final synchronized byte[] sendAndReceive(byte[] send, boolean needRes, int iSpecial) throws IOException {
		if (!isConnected()) {
			throw new IOException("nfcB object is null");
		}
		byte[] result = null;
		if (this.tag == null) {
			throw new IOException("NFcB对象为空");
		} else {
			result = this.tag.transceive(send);
			result = IdCardParser.wrapWithLength(result);
		}
		return result;
	}

	@Override
	public final void keepAlive() {
		close();
	}

	@Override
	public final void sendAbort(byte[] data) {
		close();
	}

}
