package com.ralvivan.readcard.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.ralvivan.readcard.card.parse.ByteUtils;
import com.ralvivan.readcard.card.parse.FileAssembler;
import com.ralvivan.readcard.card.parse.IdCardParser;
import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.readcard.openapi.CardSDK;
import com.ralvivan.readcard.transport.BlueToothConnectAdapter;
import com.ralvivan.readcard.transport.ConnectAdapter;
import com.ralvivan.readcard.transport.NfcConnectAdapter;
import com.ralvivan.readcard.transport.OtgConnectAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.com.ralvivan.model.IdentityCard;

/**
 * The reader core behind CardSDK. A read runs through the native library's Connect, which calls
 * back through stnetcomm into transceive, readFileBlock, readCardFiles, switchVersion and, at the
 * end, onAesDataReceived or reportReadError.
 * <p>
 * Layouts between this class and the reader (after the two length bytes, low byte first, that
 * every answer starts with):
 * <ul>
 * <li>apduFrameA / apduFrameB (find / select card): a frame AA AA AA 96 69, two length bytes,
 * 00 00 and a status byte, 9F for a found card and 90 for a selected one.</li>
 * <li>apduFrameC, read with iSpecial 1: the card's files as a fixed-size stream that begins with
 * the record [length][text length][photo length][256 bytes of card text][photo], each length
 * two bytes low first.</li>
 * <li>readFileCommand with the offset in P1 P2: 0x50 bytes of that record, then 90 00.</li>
 * <li>buildRequest(APDU): the SIM's answer and its status word; 03 00 F0 when the SIM refuses.</li>
 * <li>getInfoCommand: F2, then serial, card AID and version, each one length byte and ASCII, then
 * the voltage in millivolts (two bytes low first), then 90 00.</li>
 * <li>getStatusCommand: one state byte, then 90 00.</li>
 * </ul>
 * The server's result (onAesDataReceived): byt is AES/ECB encrypted, bheadlen holds the plain
 * length in four bytes and authkey the key in the form that extractAesKey reads. The plain data
 * is what decodeChunks unpacks: the 256 bytes of card text, a five-byte marker and the photo.
 */
public class CardReader {

	public enum ConnectMode {
		BlueTooth, OTG, NFC
	}

	/**
	 * cardModel of the readers that find, select and read the card under the phone's control.
	 */
	public static final int MODEL_702 = 702;
	private static final int PROTOCOL_VERSION = 1;
	private static final int WAIT_SECONDS = 10;
	private static final int TEXT_LENGTH = 256;
	private static final int MARKER_LENGTH = 5;
	private static final int BLOCK_LENGTH = 0x50;
	private static final byte[] selectTelecomCommand = {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x10};
	private static final byte[] selectSmspCommand = {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x42};

	public int cardModel;

	private ConnectMode connectMode;
	private Context context;
	private Handler handler;
	private String serverAddress;
	private int serverPort;
	private byte[] key;
	private ConnectAdapter adapter;
	private CardSDK.OnReadIDCardProgressListener progressListener;
	private CardSDK.OnReadIDCardResultListener resultListener;

	private final AtomicBoolean reading = new AtomicBoolean(false);
	private volatile CardSDK.Error readError;
	private volatile String result;

	public void setConnectMode(ConnectMode connectMode) {
		this.connectMode = connectMode;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * The key goes to the server with each read and verifies the SIM before a write: its ASCII
	 * bytes, padded with FF to eight.
	 */
	public void setKey(String strkey) {
		key = new byte[8];
		Arrays.fill(key, (byte) 0xFF);
		byte[] ascii = strkey.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ascii, 0, key, 0, Math.min(ascii.length, key.length));
	}

	public void setProgressListener(CardSDK.OnReadIDCardProgressListener listener) {
		this.progressListener = listener;
	}

	public void setResultListener(CardSDK.OnReadIDCardResultListener listener) {
		this.resultListener = listener;
	}

	public boolean connectBlueTooth(String macAddress) {
		BlueToothConnectAdapter bluetooth = new BlueToothConnectAdapter();
		bluetooth.setTarget(context, macAddress);
		return open(bluetooth);
	}

	public boolean connectOtg() {
		OtgConnectAdapter otg = new OtgConnectAdapter();
		otg.setContext(context);
		return open(otg);
	}

	public boolean connectNfc(Tag tag) {
		NfcB nfcB = tag == null ? null : NfcB.get(tag);
		if (nfcB == null) {
			return false;
		}
		NfcConnectAdapter nfc = new NfcConnectAdapter();
		nfc.setTag(nfcB);
		return open(nfc);
	}

	/**
	 * Only the three NFC discovery actions carry a tag.
	 */
	public boolean connectNfcFromIntent(Intent intent) {
		String action = intent.getAction();
		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			return false;
		}
		return connectNfc((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
	}

	private boolean open(ConnectAdapter next) {
		closeConnection();
		if (!next.connect()) {
			return false;
		}
		adapter = next;
		return true;
	}

	public boolean closeConnection() {
		ConnectAdapter current = adapter;
		adapter = null;
		if (current == null) {
			return false;
		}
		current.close();
		return true;
	}

	/**
	 * One read at a time per reader; a second one meanwhile gets err_read_busy. An idle reader is
	 * kept awake after each read.
	 */
	public CardSDK.IDCardResult readIdCardSync() {
		if (!reading.compareAndSet(false, true)) {
			return new CardSDK.IDCardResult(CardSDK.Error.err_read_busy, null);
		}
		ConnectAdapter current = adapter;
		try {
			if (current == null || !current.isConnected()) {
				return new CardSDK.IDCardResult(CardSDK.Error.err_connect_device, null);
			}
			readError = null;
			result = null;
			stnetcomm.setCardReader(this);
			if (!new stnetcomm().Connect(WAIT_SECONDS, serverAddress, serverPort, "", "", "", cardModel,
					key == null ? new byte[0] : key, false, 0)) {
				return new CardSDK.IDCardResult(CardSDK.Error.err_connect_server, null);
			}
			if (readError != null) {
				return new CardSDK.IDCardResult(readError, null);
			}
			if (result == null) {
				return new CardSDK.IDCardResult(CardSDK.Error.err_no_result, null);
			}
			reportProgress(100);
			return new CardSDK.IDCardResult(CardSDK.Error.success, result);
		} finally {
			if (current != null) {
				current.keepAlive();
			}
			reading.set(false);
		}
	}

	/**
	 * Reads on a thread of its own and hands the result to the result listener and to the Handler:
	 * what is the error code (0 for success), obj the card's JSON or the Error.
	 */
	public void readIdCardAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CardSDK.IDCardResult res = readIdCardSync();
				boolean success = res.getError() == CardSDK.Error.success;
				CardSDK.OnReadIDCardResultListener listener = resultListener;
				if (listener != null) {
					if (success) {
						listener.onReadSuccess(res.getResult());
					} else {
						listener.onReadError(res.getError());
					}
				}
				Handler target = handler;
				if (target != null) {
					target.obtainMessage(res.getError().getCode(), success ? res.getResult() : res.getError()).sendToTarget();
				}
			}
		}).start();
	}

	private void reportProgress(int percent) {
		CardSDK.OnReadIDCardProgressListener listener = progressListener;
		if (listener != null) {
			listener.onReadProgress(percent);
		}
	}

	/**
	 * A reader that fails mid-read is told to abort, and the read ends as err_read_break.
	 */
	private byte[] send(byte[] data, int iSpecial) throws IOException {
		ConnectAdapter current = adapter;
		if (current == null) {
			throw new IOException("读卡设备未连接");
		}
		try {
			return current.sendAndReceive(data, true, iSpecial);
		} catch (IOException e) {
			current.sendAbort(data);
			fail(CardSDK.Error.err_read_break);
			throw e;
		}
	}

	private void fail(CardSDK.Error error) {
		if (readError == null) {
			readError = error;
		}
	}

	public byte[] transceive(byte[] datas, int iprocess) throws IOException {
		reportProgress(iprocess);
		return send(datas, 0);
	}

	public boolean switchVersion(int iVersion) {
		return iVersion == PROTOCOL_VERSION;
	}

	public byte[] readFileBlock(int blockindex) {
		byte[] command = IdCardParser.readFileCommand.clone();
		int offset = blockindex * BLOCK_LENGTH;
		command[2] = (byte) (offset >> 8);
		command[3] = (byte) offset;
		try {
			byte[] res = send(command, 0);
			return res == null || res.length < 4 || IdCardParser.isErrorResponse(res) ? null : Arrays.copyOfRange(res, 2, res.length - 2);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The card's record. A 702 reader is first made to find and select the card here; for the
	 * others the server has done that through transceive (Connect's versionnum tells it cardModel).
	 * NFC reads the record block by block.
	 */
	public byte[] readCardFiles() {
		try {
			if (cardModel == MODEL_702) {
				if (!samStatus(send(IdCardParser.apduFrameA, 0), 0x9F)) {
					fail(CardSDK.Error.err_702_find_card_error);
					return null;
				}
				if (!samStatus(send(IdCardParser.apduFrameB, 0), 0x90)) {
					fail(CardSDK.Error.err_702_select_card_error);
					return null;
				}
			}
			byte[] files = connectMode == ConnectMode.NFC ? readBlocks() : IdCardParser.trimToLength(send(IdCardParser.apduFrameC, 1));
			if ((files == null || files.length == 0) && cardModel == MODEL_702) {
				fail(CardSDK.Error.err_702_read_card_error);
			}
			return files;
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean samStatus(byte[] res, int status) {
		return res != null && res.length > 11 && (res[11] & 0xFF) == status;
	}

	private byte[] readBlocks() {
		FileAssembler.Builder builder = FileAssembler.newBuilder();
		byte[] files = new byte[0];
		for (int i = 0; i == 0 || files.length < IdCardParser.getDataLength(files); i++) {
			byte[] block = readFileBlock(i);
			if (block == null || block.length == 0) {
				return null;
			}
			files = builder.append(block).build();
		}
		return IdCardParser.trimToLength(files);
	}

	public void onAesDataReceived(byte[] bheadlen, int ilen, byte[] byt, byte[] authkey) {
		byte[] aesKey = IdCardParser.extractAesKey(authkey);
		if (aesKey == null) {
			fail(CardSDK.Error.err_auth_fail);
			return;
		}
		byte[] data;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			data = IdCardParser.decodeChunks(Arrays.copyOf(cipher.doFinal(byt, 0, ilen), ByteUtils.decodeInt(bheadlen)));
		} catch (GeneralSecurityException e) {
			fail(CardSDK.Error.err_auth_fail);
			return;
		}
		IdentityCard card;
		try {
			card = IdCardParser.parseCard(data, 0);
		} catch (RuntimeException e) {
			fail(CardSDK.Error.err_idcard_parse);
			return;
		}
		int photoStart = Math.min(TEXT_LENGTH + MARKER_LENGTH, data.length);
		Bitmap photo = BitmapFactory.decodeByteArray(data, photoStart, data.length - photoStart);
		if (photo == null) {
			fail(CardSDK.Error.err_decode_img);
			return;
		}
		try {
			JSONArray avatar = new JSONArray();
			for (byte b : IdCardParser.bitmapToJpeg(photo)) {
				avatar.put(b & 0xFF);
			}
			result = new JSONObject().put("type", text(card.type)).put("name", text(card.name))
					.put("enname", text(card.enname)).put("ethnicity", text(card.ethnic))
					.put("gender", text(card.gender)).put("birth", text(card.birthday))
					.put("address", text(card.address)).put("cardNo", text(card.number))
					.put("authority", text(card.signedBy))
					.put("period", text(card.startDate) + "-" + text(card.endDate))
					.put("passnumber", text(card.passnumber)).put("numberofissue", text(card.numberofissue))
					.put("avatar", avatar).toString();
		} catch (JSONException e) {
			fail(CardSDK.Error.err_idcard_parse);
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	public void reportReadError(int idcarterror, int readcardno) {
		fail(CardSDK.Error.Valueof(idcarterror));
	}

	// SIM card work and reader figures: straight to the reader through the adapter.

	private boolean ready(boolean checkConnection) {
		ConnectAdapter current = adapter;
		return current != null && (!checkConnection || current.isConnected());
	}

	/**
	 * The reader's answer to an APDU for the SIM; IOException when the SIM refuses it.
	 */
	private byte[] sim(byte[] apdu) throws IOException {
		ConnectAdapter current = adapter;
		if (current == null) {
			throw new IOException("读卡设备未连接");
		}
		byte[] res = current.sendAndReceive(IdCardParser.buildRequest(apdu), true, 0);
		if (res == null || res.length < 2 || IdCardParser.isErrorResponse(res)) {
			throw new IOException("SIM卡指令失败");
		}
		return res;
	}

	private byte[] simAll(byte[][] apdus) throws IOException {
		byte[] res = null;
		for (byte[] apdu : apdus) {
			res = sim(apdu);
		}
		return res;
	}

	/**
	 * @return 0 with the ICCID's digits in simInfo, -1 on failure
	 */
	public int readSimIccid(byte[] simInfo) {
		try {
			byte[] iccid = IdCardParser.parseCcid(simAll(IdCardParser.selectAppCommands)).getBytes(StandardCharsets.US_ASCII);
			if (iccid.length == 0) {
				return -1;
			}
			System.arraycopy(iccid, 0, simInfo, 0, Math.min(iccid.length, simInfo.length));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * EF IMSI: a length byte, then "9" and the digits with each pair of nibbles swapped.
	 */
	public String readImsi() {
		try {
			String digits = IdCardParser.parseCcid(simAll(IdCardParser.readBlockCommands));
			return digits.length() < 4 ? null : digits.substring(3).replace("F", "");
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] encodeDigits(String digits) {
		if (digits.length() % 2 == 1) {
			digits += "F";
		}
		byte[] bcd = new byte[digits.length() / 2 + 1];
		bcd[0] = (byte) (bcd.length - 1);
		for (int i = 1; i < bcd.length; i++) {
			bcd[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i - 1) + digits.charAt(2 * i - 2), 16);
		}
		return bcd;
	}

	private void verifyKey() throws IOException {
		if (key != null) {
			sim(ByteUtils.concat(new byte[]{(byte) 0xA0, 0x20, 0x00, 0x0A, 0x08}, key));
		}
	}

	private static byte[] updateBinary(byte[] content) {
		return ByteUtils.concat(new byte[]{(byte) 0xA0, (byte) 0xD6, 0x00, 0x00, (byte) content.length}, content);
	}

	/**
	 * Writes EF IMSI through the DF 7FF0 path of readChunkCommands and reads it back.
	 *
	 * @return 0 when the IMSI reads back as written, -1 otherwise
	 */
	public int writeImsi(boolean checkConnection, String imsi) {
		if (!ready(checkConnection)) {
			return -1;
		}
		byte[][] path = IdCardParser.readChunkCommands;
		byte[] content = encodeDigits("9" + imsi);
		try {
			verifyKey();
			simAll(Arrays.copyOf(path, path.length - 1));
			sim(updateBinary(content));
			byte[] back = sim(path[path.length - 1]);
			return back.length >= content.length + 2 && Arrays.equals(Arrays.copyOfRange(back, 2, content.length + 2), content) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Writes the SMS number to EF 7F10/6F42: a length byte, then its digits as in EF IMSI.
	 */
	public int writeSmsNumber(boolean checkConnection, String smsNo) {
		if (!ready(checkConnection)) {
			return -1;
		}
		try {
			verifyKey();
			simAll(new byte[][]{IdCardParser.selectFileCommand, selectTelecomCommand, selectSmspCommand,
					updateBinary(encodeDigits(smsNo))});
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int writeImsiAndSms(String imsi, String smsNo) {
		return writeImsi(true, imsi) == 0 && writeSmsNumber(true, smsNo) == 0 ? 0 : -1;
	}

	/**
	 * @return the answer in hex, status word included, or null when the reader refuses
	 */
	public String transmitApdu(String apduCommand) {
		byte[] apdu = new byte[apduCommand.length() / 2];
		for (int i = 0; i < apdu.length; i++) {
			apdu[i] = (byte) Integer.parseInt(apduCommand.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			byte[] res = sim(apdu);
			return ByteUtils.toHex(Arrays.copyOfRange(res, 2, res.length));
		} catch (IOException e) {
			return null;
		}
	}

	public boolean simInit() {
		try {
			sim(IdCardParser.selectFileCommand);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The reader's answer to getInfoCommand as {serial, card AID, version, millivolts}, or null.
	 */
	private String[] readInfo(boolean checkConnection) {
		if (!ready(checkConnection)) {
			return null;
		}
		try {
			byte[] res = adapter.sendAndReceive(IdCardParser.getInfoCommand, true, 0);
			if (res == null || IdCardParser.isErrorResponse(res) || res.length < 9 || res[2] != (byte) 0xF2) {
				return null;
			}
			String[] info = new String[4];
			int pos = 3;
			for (int i = 0; i < 3; i++) {
				int length = res[pos] & 0xFF;
				info[i] = new String(res, pos + 1, length, StandardCharsets.US_ASCII);
				pos += length + 1;
			}
			info[3] = String.valueOf(ByteUtils.decodeLength(new byte[]{res[pos], res[pos + 1]}));
			return info;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public String readDeviceSerial(boolean checkConnection, int tries) {
		for (int i = 0; i < tries; i++) {
			String[] info = readInfo(checkConnection);
			if (info != null) {
				return info[0];
			}
		}
		return null;
	}

	public String readAuid() {
		String[] info = readInfo(true);
		return info == null ? null : info[1];
	}

	public String readVersion(boolean checkConnection) {
		String[] info = readInfo(checkConnection);
		return info == null ? null : info[2];
	}

	/**
	 * In volts; -1 on failure.
	 */
	public float readVoltage(boolean checkConnection) {
		String[] info = readInfo(checkConnection);
		return info == null ? -1f : Integer.parseInt(info[3]) / 1000f;
	}

	/**
	 * The reader's SIM state byte; -1 on failure.
	 */
	public int readDeviceState(boolean checkConnection) {
		if (!ready(checkConnection)) {
			return -1;
		}
		try {
			byte[] res = adapter.sendAndReceive(IdCardParser.getStatusCommand, true, 0);
			return res == null || res.length < 5 || IdCardParser.isErrorResponse(res) ? -1 : res[2] & 0xFF;
		} catch (IOException e) {
			return -1;
		}
	}

	public CardSDK.DeviceInfo getDeviceInfo() {
		String[] info = readInfo(true);
		return info == null ? null : new CardSDK.DeviceInfo(Integer.parseInt(info[3]) / 1000f, info[2], readDeviceState(true));
	}
}
