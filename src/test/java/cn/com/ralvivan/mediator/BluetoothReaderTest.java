package cn.com.ralvivan.mediator;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.ralvivan.readcard.standin.BluetoothReaderStandIn;
import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReaderStandIn.class)
public class BluetoothReaderTest {
	static final String MAC = "00:11:22:33:44:55";
	ReadingServerStandIn server;
	BluetoothReader reader;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server = new ReadingServerStandIn();
		reader = new BluetoothReader(new Handler(Looper.getMainLooper()), app);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(server.port());
	}

	@After
	public void tearDown() throws Exception {
		reader.setCode(0);
		reader.OnDestroy();
		server.close();
	}

	@Test
	public void readsTheCardOnTheReader() throws Exception {
		BluetoothReaderStandIn.place(MAC, Cards.residentCard());
		assertTrue(reader.registerBlueCard(MAC));
		JSONObject card = new JSONObject(reader.readCard_Sync());
		assertEquals("张三", card.getString("name"));
		assertEquals("男", card.getString("gender"));
		assertEquals("汉", card.getString("ethnicity"));
		assertEquals("19900101", card.getString("birth"));
		assertEquals("北京市东城区长安街1号", card.getString("address"));
		assertEquals("110101199001011234", card.getString("cardNo"));
		assertEquals("北京市公安局东城分局", card.getString("authority"));
		assertEquals("20200101-20400101", card.getString("period"));
		JSONArray avatar = card.getJSONArray("avatar");
		byte[] jpeg = new byte[avatar.length()];
		for (int i = 0; i < jpeg.length; i++) {
			jpeg[i] = (byte) avatar.getInt(i);
		}
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(photo);
		assertEquals(8, photo.getWidth());
	}
}
