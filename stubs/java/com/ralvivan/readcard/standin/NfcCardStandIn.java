package com.ralvivan.readcard.standin;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an NFC-B ID card held to the phone: Robolectric has no shadow of NfcB, so this
 * shadow answers transceive from the CardStandIn behind the tag, and NfcLinkStandIn shadows the
 * connection state that NfcB inherits. Frames and answers travel without length bytes.
 */
@Implements(NfcB.class)
public class NfcCardStandIn extends NfcLinkStandIn {
	private static final Map<String, CardStandIn> cards = new HashMap<String, CardStandIn>();

	@RealObject
	private NfcB nfcB;

	/**
	 * A tag as the NFC service hands it to the app, for this card.
	 */
	public static Tag tag(CardStandIn card) {
		byte[] id = {0x12, 0x34, 0x56, (byte) cards.size()};
		cards.put(Arrays.toString(id), card);
		Bundle extras = new Bundle();
		extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
		extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
		return Tag.createMockTag(id, new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 1);
	}

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		byte[] answer = cards.get(Arrays.toString(nfcB.getTag().getId())).answer(data);
		if (answer == null) {
			throw new IOException("Transceive failed");
		}
		return answer;
	}
}
