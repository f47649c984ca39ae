package com.ralvivan.readcard.standin;

import com.ralvivan.readcard.card.parse.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the card reader hardware and what it holds: an ID card (its 256 bytes of text as
 * the card stores them and a photo), a SIM card and the reader's own figures, all as the run
 * gives them. It answers CardReader's frames from that state and keeps what is written. The
 * Bluetooth, OTG and NFC stand-ins carry its answers; the layouts are those in CardReader's top
 * comment. Frames come without the two length bytes, answers go without them, and a refusal is
 * the single byte F0.
 */
public class CardStandIn {
	public static final int FILE_READ = 0x3010;

	public byte[] text;
	public byte[] photo;
	public String serial = "";
	public String aid = "";
	public String version = "";
	public int millivolts;
	public int state;

	private Map<Integer, byte[]> simFiles;
	private byte[] admKey;
	private boolean verified;
	private int selected;

	public CardStandIn(byte[] text, byte[] photo) {
		this.text = text;
		this.photo = photo;
	}

	/**
	 * Puts in a SIM with these numbers; writes need the ADM key.
	 */
	public void insertSim(String iccid, String imsi, String key) {
		simFiles = new HashMap<Integer, byte[]>();
		for (int df : new int[]{0x3F00, 0x7F20, 0x7FF0, 0x7F10}) {
			simFiles.put(df, new byte[0]);
		}
		simFiles.put(0x2FE2, Arrays.copyOfRange(digits(iccid), 1, 11));
		simFiles.put(0x6F07, digits("9" + imsi));
		simFiles.put(0x6F42, new byte[12]);
		admKey = Arrays.copyOf(key.getBytes(StandardCharsets.US_ASCII), 8);
		Arrays.fill(admKey, key.length(), 8, (byte) 0xFF);
	}

	/**
	 * A length byte, then the digits two to a byte, the first in the low nibble, F for padding.
	 */
	private static byte[] digits(String digits) {
		if (digits.length() % 2 == 1) {
			digits += "F";
		}
		byte[] bytes = new byte[digits.length() / 2 + 1];
		bytes[0] = (byte) (bytes.length - 1);
		for (int i = 1; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i - 1, 2 * i) + digits.charAt(2 * i - 2), 16);
		}
		return bytes;
	}

	/**
	 * The digits that a SIM file holds in the form above.
	 */
	public String readDigits(int fid) {
		byte[] file = simFiles.get(fid);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= (file[0] & 0xFF); i++) {
			String hex = String.format("%02X", file[i]);
			sb.append(hex.charAt(1)).append(hex.charAt(0));
		}
		return sb.toString().replace("F", "");
	}

	/**
	 * The record that the reader streams for a file read: empty when there is no card.
	 */
	public byte[] record() {
		if (text == null) {
			return ByteUtils.encodeLength(0);
		}
		byte[] head = ByteUtils.concat(ByteUtils.encodeLength(6 + text.length + photo.length),
				ByteUtils.concat(ByteUtils.encodeLength(text.length), ByteUtils.encodeLength(photo.length)));
		return ByteUtils.concat(ByteUtils.concat(head, text), photo);
	}

	public static int command(byte[] frame) {
		return isReaderFrame(frame) ? ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF) : -1;
	}

	private static boolean isReaderFrame(byte[] frame) {
		return frame.length > 9 && (frame[0] & 0xFF) == 0xAA && (frame[1] & 0xFF) == 0xAA && (frame[2] & 0xFF) == 0xAA
				&& (frame[3] & 0xFF) == 0x96 && frame[4] == 0x69;
	}

	private static byte[] samAnswer(int status) {
		return new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, (byte) status, (byte) (status ^ 4)};
	}

	/**
	 * The answer to a frame, or null where the reader answers nothing.
	 */
	public synchronized byte[] answer(byte[] frame) {
		boolean card = text != null;
		switch (command(frame)) {
			case 0x2001:
				return samAnswer(card ? 0x9F : 0x80);
			case 0x2002:
				return samAnswer(card ? 0x90 : 0x81);
			case FILE_READ:
				return record();
			case 0x0800:
				return new byte[]{(byte) state, (byte) 0x90, 0x00};
			case 0x0600:
				byte[] apdu = Arrays.copyOfRange(frame, 10, frame.length - 1);
				return (apdu[0] & 0xFF) == 0xF2 ? info() : sim(apdu);
			case -1:
				if (frame.length == 5 && (frame[0] & 0xFF) == 0x80 && (frame[1] & 0xFF) == 0xB0) {
					byte[] record = record();
					int offset = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
					byte[] block = Arrays.copyOfRange(record, Math.min(offset, record.length), Math.min(offset + (frame[4] & 0xFF), record.length));
					return card ? ByteUtils.concat(block, new byte[]{(byte) 0x90, 0x00}) : new byte[]{0x6A, (byte) 0x82};
				}
				return null;
			default:
				return null;
		}
	}

	private byte[] info() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xF2);
		for (String value : new String[]{serial, aid, version}) {
			out.write(value.length());
			out.write(value.getBytes(StandardCharsets.US_ASCII), 0, value.length());
		}
		out.write(millivolts);
		out.write(millivolts >> 8);
		out.write(0x90);
		out.write(0x00);
		return out.toByteArray();
	}

	private byte[] sim(byte[] apdu) {
		byte[] ok = {(byte) 0x90, 0x00};
		byte[] refused = {(byte) 0xF0};
		if (simFiles == null || apdu.length < 5 || (apdu[0] & 0xFF) != 0xA0) {
			return simFiles == null ? refused : new byte[]{0x6E, 0x00};
		}
		int length = apdu[4] & 0xFF;
		switch (apdu[1] & 0xFF) {
			case 0xA4:
				int fid = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
				if (!simFiles.containsKey(fid)) {
					return refused;
				}
				selected = fid;
				return ok;
			case 0xB0:
				return ByteUtils.concat(Arrays.copyOf(simFiles.get(selected), length), ok);
			case 0xC0:
				return ByteUtils.concat(new byte[length], ok);
			case 0x20:
				verified = Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + length), admKey);
				return verified ? ok : refused;
			case 0xD6:
				if (!verified) {
					return refused;
				}
				simFiles.put(selected, Arrays.copyOfRange(apdu, 5, 5 + length));
				return ok;
			default:
				return new byte[]{0x6D, 0x00};
		}
	}
}
