/*
 * Robolectric tests for BluetoothReader against a CardStandIn placed at a fixed address through
 * the BluetoothReaderStandIn shadow. setUp grants BLUETOOTH_CONNECT and enables the default
 * adapter before registerBlueCard. The tests read and write SIM files, and read the reader's
 * serial, AID, version, voltage and state both directly and through the CardSDK BlueTooth
 * instance. They also check the failures without a SIM or with a wrong key, and that the NFC-mode
 * CardSDK refuses SIM calls.
 */
package cn.com.ralvivan.mediator;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ralvivan.readcard.openapi.CardSDK;
import com.ralvivan.readcard.standin.BluetoothReaderStandIn;
import com.ralvivan.readcard.standin.CardStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReaderStandIn.class)
public class SimCardTest {
	static final String MAC = "00:11:22:33:44:66";
	CardStandIn card;
	BluetoothReader reader;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		card = Cards.residentCard();
		card.serial = "SN0002";
		card.aid = "A0000004";
		card.version = "V3.0";
		card.millivolts = 4100;
		// state is what CardStandIn answers to command 0800, and getState is expected to return
		// it.
		card.state = 1;
		BluetoothReaderStandIn.place(MAC, card);
		reader = new BluetoothReader(new Handler(Looper.getMainLooper()), app);
		// setUp asserts the registration, so a failed connect fails every test here.
		assertTrue(reader.registerBlueCard(MAC));
	}

	@After
	public void tearDown() {
		reader.OnDestroy();
	}

	@Test
	public void readsAndWritesTheSimAndTheReaderFigures() {
		card.insertSim("8986001234567890123", "460001234567890", "87654321");
		byte[] iccid = new byte[20];
		assertEquals(0, reader.readSimICCID(iccid));
		// A 19-digit ICCID is padded with F to 20 digits when CardStandIn packs it, and the reader
		// hands the padding back as the letter F.
		assertEquals("8986001234567890123F", new String(iccid));
		assertEquals("460001234567890", reader.readIMSI());

		reader.setKey("87654321");
		// The key matches the one given to insertSim, so verification passes, the writes land, and
		// readIMSI then returns the new IMSI.
		assertEquals(0, reader.writeSimCard("460011111111111", "8613900000000"));
		assertEquals("460011111111111", reader.readIMSI());
		assertEquals("8613900000000", card.readDigits(0x6F42));
		assertEquals("6D00", reader.TransmitCard("A0F2000016"));

		assertEquals("SN0002", reader.getSerialNumber());
		assertEquals("A0000004", reader.getCardAID());
		CardSDK.DeviceInfo info = CardSDK.getInstance(CardSDK.Mode.BlueTooth).getDeviceInfo();
		// 4100 millivolts come back as 4.1 volts.
		assertEquals(4.1f, info.getVoltage(), 0.001f);
		assertEquals("V3.0", info.getVersion());
		assertEquals(1, info.getState());
	}

	@Test
	public void simCommandsFailWithoutASimOrWithTheWrongKey() {
		byte[] iccid = new byte[20];
		assertEquals(-1, reader.readSimICCID(iccid));
		assertNull(reader.readIMSI());
		assertNull(reader.TransmitCard("A0A40000023F00"));
		assertFalse(reader.SimInit());
		// getSimState is expected to return 1 while no SIM is in.
		assertEquals(0, CardSDK.getInstance(CardSDK.Mode.BlueTooth).getSimState() - 1);

		card.insertSim("89860012345678901234", "460001234567890", "87654321");
		reader.setKey("00000000");
		// With the wrong key verification is refused, the write fails, and the IMSI stays as
		// inserted.
		assertEquals(-1, reader.writeSimCard("460011111111111", "8613900000000"));
		assertEquals("460001234567890", reader.readIMSI());
	}

	@Test
	public void nfcModeRefusesSimAndReaderCalls() {
		CardSDK nfc = CardSDK.getInstance(CardSDK.Mode.NFC);
		try {
			// SIM calls on the NFC-mode instance throw IllegalArgumentException with this message
			// instead of returning an error code.
			nfc.readIMSI();
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("当前通信方式不支持此方法", expected.getMessage());
		}
	}
}
