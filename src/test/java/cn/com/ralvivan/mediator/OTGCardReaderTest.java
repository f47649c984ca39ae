package cn.com.ralvivan.mediator;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.OtgReaderStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtgReaderStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OTGCardReaderTest {
	ReadingServerStandIn server;
	Application app;
	OTGCardReader reader;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ReadingServerStandIn();
		reader = new OTGCardReader(new Handler(Looper.getMainLooper()), app);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(server.port());
	}

	@After
	public void tearDown() throws Exception {
		reader.OnDestroy();
		server.close();
	}

	@Test
	public void readsTheCardOnTheReader() throws Exception {
		// The card must be attached before registerOTGCard, which is expected to find it.
		OtgReaderStandIn.attach(app, Cards.residentCard());
		assertTrue(reader.registerOTGCard());
		JSONObject card = new JSONObject(reader.getCardInfo());
		assertEquals("张三", card.getString("name"));
		assertEquals("110101199001011234", card.getString("cardNo"));
		// period joins the start date at offset 188 and the end date at 204 with a dash.
		assertEquals("20200101-20400101", card.getString("period"));
		assertTrue(card.getJSONArray("avatar").length() > 100);
	}

	@Test
	public void aReaderThatStopsAnsweringBreaksTheRead() throws Exception {
		OtgReaderStandIn.attach(app, new CardStandIn(Cards.resident(), Cards.photo()) {
			@Override
			public synchronized byte[] answer(byte[] frame) {
				// Command 0x2002 gets no answer, so the reader meets silence at that step;
				// readCard_Sync is then expected to return the code 98 as a string.
				return command(frame) == 0x2002 ? null : super.answer(frame);
			}
		});
		assertTrue(reader.registerOTGCard());
		assertEquals("98", reader.readCard_Sync());
	}

	@Test
	public void simCardAndReaderFiguresGoThroughTheOtgReader() throws Exception {
		CardStandIn card = Cards.residentCard();
		// CardStandIn stores the IMSI as its digits behind a leading 9 in file 6F07, and pads the
		// ADM key to eight bytes with FF.
		card.insertSim("89860012345678901234", "460001234567890", "12345678");
		card.serial = "SN0001";
		card.aid = "A0000003";
		card.version = "V2.1";
		// 3700 millivolts should come back from getVoltage as 3.7 volts.
		card.millivolts = 3700;
		OtgReaderStandIn.attach(app, card);
		assertTrue(reader.registerOTGCard());

		byte[] iccid = new byte[20];
		assertEquals(0, reader.readSimICCID(iccid));
		// The 20-digit ICCID fills the 20-byte buffer as ASCII digits.
		assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));
		reader.setKey("12345678");
		assertEquals(0, reader.writeSimCard("460009876543210", "13800138000"));
		// The written IMSI is held with the leading 9, as insertSim stores it, and the phone
		// number lands in file 6F42.
		assertEquals("9460009876543210", card.readDigits(0x6F07));
		assertEquals("13800138000", card.readDigits(0x6F42));
		assertTrue(reader.SimInit());
		assertEquals("9000", reader.TransmitCard("A0A40000022FE2"));
		assertEquals("SN0001", reader.getSerialNumber());
		assertEquals("A0000003", reader.getCardAID());
		assertEquals("V2.1", reader.getVersion());
		assertEquals(3.7f, reader.getVoltage(), 0.001f);
	}
}
