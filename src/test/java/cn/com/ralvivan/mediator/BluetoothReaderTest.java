package cn.com.ralvivan.mediator;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import android.os.Message;

import com.ralvivan.readcard.card.parse.IdCardParser;
import com.ralvivan.readcard.openapi.CardSDK;
import com.ralvivan.readcard.standin.BluetoothReaderStandIn;
import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;
import com.ralvivan.readcard.transport.BlueToothConnectAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReaderStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

	@Test
	public void asyncReadReportsProgressAndResultToListenersAndHandler() throws Exception {
		final List<Message> messages = new ArrayList<Message>();
		final List<Integer> progress = new ArrayList<Integer>();
		final String[] delivered = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		reader = new BluetoothReader(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		}, RuntimeEnvironment.getApplication());
		CardSDK sdk = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
		sdk.setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
			@Override
			public void onReadProgress(int percent) {
				progress.add(percent);
			}
		});
		sdk.setOnReadIDCardResultListener(new CardSDK.OnReadIDCardResultListener() {
			@Override
			public void onReadSuccess(String idCardContent) {
				delivered[0] = idCardContent;
				done.countDown();
			}

			@Override
			public void onReadError(CardSDK.Error error) {
				delivered[0] = error.name();
				done.countDown();
			}
		});
		BluetoothReaderStandIn.place(MAC, Cards.residentCard());
		assertTrue(reader.registerBlueCard(MAC));
		reader.readCard();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		sdk.setOnReadIDCardProgressListener(null);
		sdk.setOnReadIDCardResultListener(null);
		assertEquals("110101199001011234", new JSONObject(delivered[0]).getString("cardNo"));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(progress.size() > 1);
		for (int i = 0; i < 250 && messages.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, messages.get(0).what);
		assertEquals(delivered[0], messages.get(0).obj);
	}

	@Test
	public void failedReadsComeBackAsTheirErrorCodes() throws Exception {
		assertEquals("13", reader.readCard_Sync());

		CardStandIn empty = new CardStandIn(null, null);
		BluetoothReaderStandIn.place(MAC, empty);
		assertTrue(reader.registerBlueCard(MAC));
		assertEquals("1", reader.readCard_Sync());
		reader.setCode(702);
		assertEquals("100", reader.readCard_Sync());
		reader.setCode(0);

		empty.text = Cards.resident();
		empty.photo = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
		assertEquals("5", reader.readCard_Sync());

		server.close();
		assertEquals("-1", reader.readCard_Sync());
	}

	@Test
	public void aSecondReadWhileOneRunsIsRefused() throws Exception {
		final String[] second = new String[1];
		CardSDK.getInstance(CardSDK.Mode.BlueTooth).setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
			@Override
			public void onReadProgress(int percent) {
				if (second[0] == null) {
					second[0] = reader.readCard_Sync();
				}
			}
		});
		BluetoothReaderStandIn.place(MAC, Cards.residentCard());
		assertTrue(reader.registerBlueCard(MAC));
		String first = reader.readCard_Sync();
		CardSDK.getInstance(CardSDK.Mode.BlueTooth).setOnReadIDCardProgressListener(null);
		assertEquals("99", second[0]);
		assertEquals("张三", new JSONObject(first).getString("name"));
	}

	@Test
	public void anAltProtocolAnswerShorterThanItsHeaderIsAnIOError() throws Exception {
		BluetoothReaderStandIn.place(MAC, Cards.residentCard());
		final BlueToothConnectAdapter bluetooth = new BlueToothConnectAdapter();
		bluetooth.setTarget(RuntimeEnvironment.getApplication(), MAC);
		assertTrue(bluetooth.connect());
		bluetooth.enableAltProtocol();
		// The reader's state answer is 5 bytes, short of the alt protocol's 7-byte header.
		FutureTask<byte[]> answer = new FutureTask<byte[]>(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				return bluetooth.sendAndReceive(IdCardParser.getStatusCommand, true, 0);
			}
		});
		new Thread(answer).start();
		for (int i = 0; i < 250 && !answer.isDone(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		try {
			answer.get(1, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof IOException);
		}
		bluetooth.close();
	}
}
