/*
 * Robolectric tests that drive NFCardReader with a tag built from a CardStandIn, using the
 * NfcCardStandIn and NfcLinkStandIn shadows, while a ReadingServerStandIn on a loopback port acts
 * as the server. setUp fakes NFC hardware and the NFC system feature before it makes the activity
 * and the reader. tearDown destroys the reader before it closes the server. The tests check that a
 * tech-discovered intent or a bare tag yields card JSON, and that an intent of another action or a
 * disabled adapter reads nothing.
 */
package cn.com.ralvivan.mediator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.NfcCardStandIn;
import com.ralvivan.readcard.standin.NfcLinkStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcCardStandIn.class, NfcLinkStandIn.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NFCardReaderTest {
	ReadingServerStandIn server;
	Activity activity;
	NFCardReader reader;

	@Before
	public void setUp() throws Exception {
		server = new ReadingServerStandIn();
		// Both the hardware flag and the package feature are set before the activity and reader
		// exist, so the later getDefaultAdapter calls have an adapter to shadow.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = Robolectric.setupActivity(Activity.class);
		reader = new NFCardReader(new Handler(Looper.getMainLooper()), activity);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(server.port());
	}

	@After
	public void tearDown() throws Exception {
		// The reader is destroyed before the server closes, the reverse of the order they were set
		// up in.
		reader.OnDestroy();
		server.close();
	}

	@Test
	public void readsTheCardFromTheDiscoveryIntent() throws Exception {
		// EnableSystemNFCMessage is expected to succeed only while the adapter is enabled; the
		// last test checks the disabled case.
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		assertTrue(reader.EnableSystemNFCMessage());
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, NfcCardStandIn.tag(Cards.residentCard()));
		assertTrue(reader.isNFC(intent));
		// readCardWithIntent_Sync returns the card as a JSON string; the tag's text comes from
		// Cards.resident, so name is the UTF-16LE string at offset 0 and address the one at 52.
		JSONObject card = new JSONObject(reader.readCardWithIntent_Sync(intent));
		assertEquals("张三", card.getString("name"));
		assertEquals("北京市东城区长安街1号", card.getString("address"));
		reader.DisableSystemNFCMessage();
	}

	@Test
	public void readsAPermanentResidenceCardFromTheTag() throws Exception {
		byte[] text = Cards.text(0, "SMITH JOHN", 120, "1", 122, "USA110079010101", 152, "USA", 158, "约翰",
				188, "20200101", 204, "20300101", 220, "19790101", 236, "01", 240, "1500", 248, "I");
		// Here the method is given the tag itself rather than an intent.
		JSONObject card = new JSONObject(reader.readCardWithIntent_Sync(NfcCardStandIn.tag(new CardStandIn(text, Cards.photo()))));
		assertEquals("I", card.getString("type"));
		assertEquals("SMITH JOHN", card.getString("enname"));
		assertEquals("约翰", card.getString("name"));
		// The nationality code at offset 152 comes back joined to its Chinese name, under the key
		// ethnicity.
		assertEquals("USA/美国", card.getString("ethnicity"));
		assertEquals("USA110079010101", card.getString("cardNo"));
		assertEquals("19790101", card.getString("birth"));
	}

	@Test
	public void anIntentOfAnotherActionOrNfcOffReadsNothing() {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(NfcAdapter.EXTRA_TAG, NfcCardStandIn.tag(Cards.residentCard()));
		assertFalse(reader.isNFC(intent));
		// An intent of another action is not taken as NFC, so null is returned even though a tag
		// is attached.
		assertNull(reader.readCardWithIntent_Sync(intent));
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
		assertFalse(reader.EnableSystemNFCMessage());
	}
}
