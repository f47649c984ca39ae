/*
 * Robolectric shadow of BluetoothSocket that answers writes from the CardStandIn placed at the
 * remote address instead of a device.
 */
package com.ralvivan.readcard.standin;

import android.bluetooth.BluetoothSocket;

import com.ralvivan.readcard.card.parse.IdCardParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Bluetooth card reader: a Robolectric shadow of BluetoothSocket whose streams
 * reach the CardStandIn placed at the device's address. Frames and answers carry two length bytes;
 * a file read answers the record padded to the 2632 bytes that the adapter reads.
 */
@Implements(BluetoothSocket.class)
public class BluetoothReaderStandIn extends ShadowBluetoothSocket {
	private static final Map<String, CardStandIn> readers = new HashMap<String, CardStandIn>();
	private static final int FILE_STREAM = 2632;

	@RealObject
	private BluetoothSocket socket;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] pending = new byte[0];

	public static void place(String macAddress, CardStandIn reader) {
		readers.put(macAddress, reader);
	}

	private synchronized void onWrite() {
		byte[] frame = received.toByteArray();
		if (!IdCardParser.isValidFrame(frame)) {
			return;
		}
		received.reset();
		CardStandIn reader = readers.get(socket.getRemoteDevice().getAddress());
		byte[] body = Arrays.copyOfRange(frame, 2, frame.length);
		byte[] answer = reader.answer(body);
		if (CardStandIn.command(body) == CardStandIn.FILE_READ) {
			answer = Arrays.copyOf(answer, FILE_STREAM);
		} else if (answer != null) {
			answer = IdCardParser.wrapWithLength(answer);
		}
		if (answer != null) {
			byte[] all = Arrays.copyOf(pending, pending.length + answer.length);
			System.arraycopy(answer, 0, all, pending.length, answer.length);
			pending = all;
		}
	}

	private synchronized int take(byte[] buffer, int offset, int length) {
		int n = Math.min(length, pending.length);
		System.arraycopy(pending, 0, buffer, offset, n);
		pending = Arrays.copyOfRange(pending, n, pending.length);
		return n;
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int available() {
				synchronized (BluetoothReaderStandIn.this) {
					return pending.length;
				}
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				// Unlike a real socket stream, which blocks until a byte arrives, both reads here
				// return at once, giving 0 or -1 when no answer is pending.
				return take(buffer, offset, length);
			}

			@Override
			public int read() {
				byte[] one = new byte[1];
				return take(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
			}
		};
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) {
				received.write(bytes, offset, length);
				onWrite();
			}
		};
	}
}
