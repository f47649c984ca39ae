package com.ralvivan.readcard.standin;

import com.ralvivan.readcard.card.parse.ByteUtils;
import com.ralvivan.readcard.card.parse.IdCardParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the remote reading service with its security module. It listens on 127.0.0.1 on
 * a port of the run's choosing, speaks the relay protocol of stubs/native/stnetcomm.c, has the
 * phone find and select the card (readers other than model 702 leave that to it), asks for the
 * card's record and sends it back under a fresh AES key in the layout of CardReader's top
 * comment, or an error code. It holds no card data.
 */
public class ReadingServerStandIn implements Closeable {
	private static final int MODEL_702 = 702;
	private final ServerSocket server;
	private final Thread accepting;

	public ReadingServerStandIn() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		accepting = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
					} catch (IOException | GeneralSecurityException e) {
						// the phone went away; wait for the next one
					}
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			// the listening socket is only let go once the accepting thread leaves accept()
			accepting.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static byte[] request(DataInputStream in, DataOutputStream out, char type, byte[] payload) throws IOException {
		out.writeByte(type);
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
		in.readByte();
		byte[] answer = new byte[in.readInt()];
		in.readFully(answer);
		return answer;
	}

	private static byte[] withInt(int value, byte[] data) {
		return ByteUtils.concat(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, data);
	}

	private static void error(DataOutputStream out, int code) throws IOException {
		out.writeByte('E');
		out.writeInt(8);
		out.writeInt(code);
		out.writeInt(0);
		out.flush();
	}

	/**
	 * Status byte of a reader's answer to the find or select frame, after its two length bytes.
	 */
	private static int status(byte[] answer) {
		return answer.length > 11 ? answer[11] & 0xFF : -1;
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException, GeneralSecurityException {
		in.readByte();
		in.readInt();
		int model = in.readInt();
		if (request(in, out, 'V', withInt(1, new byte[0]))[0] != 1) {
			error(out, 16);
			return;
		}
		if (model != MODEL_702) {
			if (status(request(in, out, 'T', withInt(30, IdCardParser.apduFrameA))) != 0x9F) {
				error(out, 1);
				return;
			}
			if (status(request(in, out, 'T', withInt(60, IdCardParser.apduFrameB))) != 0x90) {
				error(out, 2);
				return;
			}
		}
		byte[] record = request(in, out, 'A', new byte[0]);
		if (record.length < 6) {
			error(out, 8);
			return;
		}
		int textLength = ByteUtils.decodeLength(Arrays.copyOfRange(record, 2, 4));
		byte[] text = Arrays.copyOfRange(record, 6, 6 + textLength);
		byte[] photo = Arrays.copyOfRange(record, 6 + textLength, record.length);
		byte[] plain = chunks(ByteUtils.concat(text, new byte[]{(byte) 0x90, 0x00}), photo);

		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] sealed = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
		byte[] plainLength = ByteUtils.concat(ByteUtils.encodeLength(plain.length), new byte[2]);
		byte[] authkey = ByteUtils.concat(new byte[]{0, 0, 0, 0, 16, 0, 0, 0}, key);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(withInt(plainLength.length, plainLength));
		result.write(withInt(sealed.length, withInt(authkey.length, authkey)));
		result.write(sealed);
		out.writeByte('R');
		out.writeInt(result.size());
		result.writeTo(out);
		out.flush();
	}

	/**
	 * The block layout that IdCardParser.decodeChunks unpacks: a type byte, the data length (low
	 * byte first), the data in pieces of 62 and then 64 bytes, each closed by its XOR, then the
	 * marker and the photo.
	 */
	private static byte[] chunks(byte[] data, byte[] photo) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.write(data.length);
		out.write(data.length >> 8);
		for (int start = 0, size = 62; start < data.length; start += size, size = 64) {
			int xor = 0;
			for (int i = start; i < Math.min(start + size, data.length); i++) {
				out.write(data[i]);
				xor ^= data[i];
			}
			out.write(xor);
		}
		out.write(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA}, 0, 5);
		out.write(photo, 0, photo.length);
		return out.toByteArray();
	}
}
