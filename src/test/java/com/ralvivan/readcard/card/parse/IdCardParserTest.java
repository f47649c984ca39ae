/*
 * Plain JUnit tests for IdCardParser's static helpers, with no Android runtime. Frames start with
 * a two-byte length, low byte first, that counts the length bytes themselves. The tests cover
 * checking, wrapping and trimming such frames, building a reader request and spotting error
 * replies. They also cover reading an ICCID and an AES key, joining data blocks, parsing the three
 * card text layouts built with Cards.text, and looking up CardSDK errors by code.
 */
package com.ralvivan.readcard.card.parse;

import com.ralvivan.readcard.openapi.CardSDK;

import org.junit.Test;

import cn.com.ralvivan.model.IdentityCard;

import static cn.com.ralvivan.mediator.Cards.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IdCardParserTest {

	/**
	 * Turns int literals into bytes so values from 0x80 to 0xFF can be written without casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void frameLengthsAreTwoBytesLowFirstAndCountThemselves() {
		assertTrue(IdCardParser.isValidFrame(IdCardParser.getInfoCommand));
		// getInfoCommand carries its own length, 18, in its first two bytes.
		assertEquals(18, IdCardParser.getDataLength(IdCardParser.getInfoCommand));
		// 0x01, 0x02 reads as 0x0201 because the low byte comes first; a single byte is too short
		// and gives 0.
		assertEquals(0x0201, IdCardParser.getDataLength(bytes(0x01, 0x02)));
		assertEquals(0, IdCardParser.getDataLength(bytes(0x05)));
		// Length bytes that say 4 on a 3-byte array make the frame invalid.
		assertFalse(IdCardParser.isValidFrame(bytes(0x04, 0x00, 0x01)));
		assertFalse(IdCardParser.isValidFrame(IdCardParser.apduFrameA));

		// apduFrameA has no length prefix; wrapping adds two bytes, so its 10 bytes become a frame
		// of 12.
		byte[] wrapped = IdCardParser.wrapWithLength(IdCardParser.apduFrameA);
		assertEquals(12, wrapped[0]);
		assertEquals(0, wrapped[1]);
		assertTrue(IdCardParser.isValidFrame(wrapped));
		assertNull(IdCardParser.wrapWithLength(null));

		// Trimming cuts a buffer to the length its prefix states, here 3, and gives null when the
		// buffer holds fewer bytes than stated.
		assertArrayEquals(bytes(0x03, 0x00, 0x07), IdCardParser.trimToLength(bytes(0x03, 0x00, 0x07, 0x00, 0x00)));
		assertNull(IdCardParser.trimToLength(bytes(0x09, 0x00, 0x07)));

		// The frame is the length 0x0E, the AA AA AA 96 69 header, 00 05, then five bytes: command
		// 06 00 (0x0600 as CardStandIn reads it), FF, the payload F2, and a final 00 that
		// CardStandIn's APDU slice leaves out.
		assertArrayEquals(bytes(0x0E, 0x00, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x05, 0x06, 0x00, 0xFF, 0xF2, 0x00),
				IdCardParser.buildRequest(bytes(0xF2)));
	}

	@Test
	public void errorRepliesAndIccid() {
		// All-FF bytes and a three-byte frame holding only F0 count as errors; F0 followed by more
		// data does not, and null is not an error.
		assertTrue(IdCardParser.isErrorResponse(bytes(0xFF, 0xFF, 0xFF)));
		assertTrue(IdCardParser.isErrorResponse(bytes(0x03, 0x00, 0xF0)));
		assertFalse(IdCardParser.isErrorResponse(bytes(0x03, 0x00, 0xF0, 0x00)));
		assertFalse(IdCardParser.isErrorResponse(null));

		// After the length bytes the ICCID digits sit swapped within each byte, so 98 68 gives
		// 8986, and only a 90 00 status yields them; another status, a wrong length or no data
		// gives an empty string.
		assertEquals("8986", IdCardParser.parseCcid(bytes(0x06, 0x00, 0x98, 0x68, 0x90, 0x00)));
		assertEquals("", IdCardParser.parseCcid(bytes(0x06, 0x00, 0x98, 0x68, 0x6A, 0x82)));
		assertEquals("", IdCardParser.parseCcid(bytes(0x09, 0x00, 0x98, 0x68, 0x90, 0x00)));
		assertEquals("", IdCardParser.parseCcid(bytes(0x02, 0x00)));
	}

	@Test
	public void aesKeyFollowsItsFourByteLength() {
		// The key length is the four bytes at offsets 4 to 7, low byte first, here 2, so the next
		// two bytes are the key and 0x33 is left out; a length past the end or a buffer under
		// eight bytes gives null.
		assertArrayEquals(bytes(0x11, 0x22), IdCardParser.extractAesKey(bytes(0, 0, 0, 0, 0x02, 0, 0, 0, 0x11, 0x22, 0x33)));
		assertNull(IdCardParser.extractAesKey(bytes(0, 0, 0, 0, 0x04, 0, 0, 0, 0x11)));
		assertNull(IdCardParser.extractAesKey(bytes(0, 0, 0)));
	}

	@Test
	public void chunksDropTheBlockTrailersAndKeepThePhotoAfterItsMarker() {
		// A 0x01 marker, then 130 as the counted length; dropping the two 0x55 trailers at 65 and
		// 130 leaves 128 bytes, where the values 1 to 126 come out in order and the rest is zero.
		byte[] plain = new byte[140];
		plain[0] = 0x01;
		plain[1] = (byte) 130;
		for (int i = 0; i < 62; i++) {
			plain[3 + i] = (byte) (i + 1);
		}
		plain[65] = 0x55;
		for (int i = 0; i < 64; i++) {
			plain[66 + i] = (byte) (i + 63);
		}
		plain[130] = 0x55;
		byte[] data = IdCardParser.decodeChunks(plain);
		assertEquals(128, data.length);
		for (int i = 0; i < 126; i++) {
			assertEquals(i + 1, data[i]);
		}
		assertEquals(0, data[126]);

		// Here the counted 10 bytes give 8 bytes of data, and the 11 bytes from offset 14 to the
		// end follow as the photo, so 0xBB at 14 lands at 8 and 0x42 at 19 lands at 13.
		byte[] withPhoto = new byte[25];
		withPhoto[0] = 0x01;
		withPhoto[1] = 10;
		for (int i = 0; i < 10; i++) {
			withPhoto[3 + i] = (byte) (i + 1);
		}
		for (int i = 14; i < 19; i++) {
			withPhoto[i] = (byte) 0xBB;
		}
		withPhoto[19] = 0x42;
		byte[] both = IdCardParser.decodeChunks(withPhoto);
		assertEquals(8 + 11, both.length);
		assertEquals(8, both[7]);
		assertEquals((byte) 0xBB, both[8]);
		assertEquals(0x42, both[13]);
	}

	@Test
	public void residentCard() {
		// The NUL in the name and what follows it are dropped, the space in the address is
		// removed, gender 2 maps to 女 and ethnic code 03 maps to 回; this layout leaves type empty.
		IdentityCard card = IdCardParser.parseCard(text(0, "李四\0x", 30, "2", 32, "03", 36, "19851231", 52, "上海市 浦东新区",
				122, "31011519851231002X", 158, "上海市公安局", 188, "20150101", 204, "长期"), 0);
		assertEquals("李四", card.name);
		assertEquals("女", card.gender);
		assertEquals("回", card.ethnic);
		assertEquals("19851231", card.birthday);
		assertEquals("上海市浦东新区", card.address);
		assertEquals("31011519851231002X", card.number);
		assertEquals("上海市公安局", card.signedBy);
		assertEquals("长期", card.endDate);
		assertEquals("", card.type);

		// Codes with no mapping come back as their raw UTF-16LE bytes in hex: 7 is 37 00, and 57
		// is 35 00 37 00.
		IdentityCard unknown = IdCardParser.parseCard(text(30, "7", 32, "57"), 0);
		assertEquals("3700", unknown.gender);
		assertEquals("35003700", unknown.ethnic);
	}

	@Test
	public void permanentResidenceCard() {
		IdentityCard card = IdCardParser.parseCard(text(0, "MARIE CURIE", 120, "2", 122, "FRA310067110701", 152, "FRA", 158, "居里",
				188, "20200101", 204, "20300101", 220, "19671107", 236, "01", 240, "1500", 248, "I"), 0);
		assertEquals("MARIE CURIE", card.enname);
		assertEquals("女", card.gender);
		assertEquals("FRA/法国", card.ethnic);
		assertEquals("居里", card.name);
		assertEquals("19671107", card.birthday);
		assertEquals("01", card.version);
		assertEquals("1500", card.signedBy);
		assertEquals("I", card.type);
	}

	@Test
	public void hongKongMacaoTaiwanCard() {
		// J at 248 selects the Hong Kong, Macao and Taiwan layout, which adds a pass number at 220
		// and an issue count at 238 and leaves ethnic empty.
		IdentityCard card = IdCardParser.parseCard(text(0, "陈大文", 30, "1", 36, "19800101", 52, "香港", 122, "810000198001010011",
				158, "广东省公安厅", 188, "20180101", 204, "20230101", 220, "H01234567", 238, "02", 248, "J"), 0);
		assertEquals("陈大文", card.name);
		assertEquals("男", card.gender);
		assertEquals("", card.ethnic);
		assertEquals("H01234567", card.passnumber);
		assertEquals("02", card.numberofissue);
		assertEquals("J", card.type);
	}

	@Test
	public void errorsAreFoundByCode() {
		// 101 maps to the select-card error, -1 to the server connect error, and a code with no
		// entry, such as 17, gives err_unknown.
		assertEquals(CardSDK.Error.err_702_select_card_error, CardSDK.Error.Valueof(101));
		assertEquals(CardSDK.Error.err_connect_server, CardSDK.Error.Valueof(-1));
		assertEquals(CardSDK.Error.err_unknown, CardSDK.Error.Valueof(17));
	}
}
