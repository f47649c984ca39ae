/*
 * Robolectric tests for the IdentifyCardUtil Cordova plug-in and for ServerData, driven through
 * CordovaPage so that calls cross the bridge as a page's would. setUp grants BLUETOOTH_CONNECT,
 * enables the default adapter and starts a ReadingServerStandIn. saveServerSlot writes that server
 * into the preferences slot ServerData reads. tearDown closes the server and restores Bluetooth
 * support, which one test turns off. The tests check the JavaScript callback for a read card, the
 * refusal for each missing precondition in turn, and ServerData's choice between the saved slot
 * and its default.
 */
package com.tortevan.cordova.util;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ralvivan.readcard.standin.BluetoothReaderStandIn;
import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import cn.com.ralvivan.mediator.Cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReaderStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentifyCardUtilTest {
	static final String MAC = "00:11:22:33:44:77";
	ReadingServerStandIn server;
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server = new ReadingServerStandIn();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		// One refusal test turns Bluetooth support off through this static shadow flag, so it is
		// set back here after every test.
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
	}

	private void saveServerSlot() {
		// SelIndex 1 goes with the keys ending in 2; the port is saved as a string, the same form
		// ServerData returns.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CN.COM.SENTER.SelIndex", "1")
				.putString("CN.COM.SENTER.SERVER_KEY2", "127.0.0.1")
				.putString("CN.COM.SENTER.PORT_KEY2", String.valueOf(server.port())).commit();
	}

	@Test
	public void getMessageAnswersThePageWithTheCardAndItsPhoto() throws Exception {
		saveServerSlot();
		BluetoothReaderStandIn.place(MAC, Cards.residentCard());
		String js = new CordovaPage().exec("IdentifyCardUtil", "getMessage", MAC);
		// The callback is expected to carry status true in the first element of its result array,
		// and the photo as base64 text of the PNG that Cards.photo makes.
		assertTrue(js, js.contains(",true,1,[{\"status\":true,"));
		assertTrue(js, js.contains("\"Name\":\"张三\""));
		assertTrue(js, js.contains("\"Address\":\"北京市东城区长安街1号\""));
		assertTrue(js, js.contains("\"CardNo\":\"110101199001011234\""));
		assertTrue(js, js.contains("\"Period\":\"20200101-20400101\""));
		assertTrue(js, js.contains("\"photo\":\"iVBORw0KGgo"));
	}

	@Test
	public void getMessageRefusesWithoutBluetoothMacNetworkOrCard() throws Exception {
		saveServerSlot();
		CordovaPage page = new CordovaPage();
		// With the adapter off the call is refused as Invalid action rather than with a message.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(page.exec("IdentifyCardUtil", "getMessage", MAC).contains("Invalid action"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// An empty address is refused with the prompt to choose a Bluetooth device.
		assertTrue(page.exec("IdentifyCardUtil", "getMessage", "").contains("请选择蓝牙设备！"));

		BluetoothReaderStandIn.place(MAC, new CardStandIn(null, null));
		String js = page.exec("IdentifyCardUtil", "getMessage", MAC);
		assertTrue(js, js.contains("{\"status\":false,\"message\":\"读卡失败！\"}"));

		// With no active network the plug-in asks for the network to be checked.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(page.exec("IdentifyCardUtil", "getMessage", MAC).contains("请检查网络！"));

		// Without Bluetooth support the action is refused as Invalid action, as it is with the
		// adapter off.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(page.exec("IdentifyCardUtil", "getMessage", MAC).contains("Invalid action"));
	}

	@Test
	public void serverDataPicksTheSavedSlotOrFallsBack() throws Exception {
		CordovaPage page = new CordovaPage();
		// Before any slot is saved, ServerData falls back to a non-empty address and port 10002.
		String fallback = ServerData.getCurrentServerAddress(page.activity);
		assertFalse(fallback.isEmpty());
		assertEquals("10002", ServerData.getCurrentServerPort(page.activity));
		saveServerSlot();
		assertNotEquals(fallback, ServerData.getCurrentServerAddress(page.activity));
		assertEquals("127.0.0.1", ServerData.getCurrentServerAddress(page.activity));
		assertEquals(String.valueOf(server.port()), ServerData.getCurrentServerPort(page.activity));
	}
}
