import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralvivan.mediator.BluetoothReader;

import com.ralvivan.readcard.standin.BluetoothReaderStandIn;
import com.ralvivan.readcard.standin.CardStandIn;
import com.ralvivan.readcard.standin.ReadingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's short example: an app reads an ID card through BluetoothReader, here with the
 * stand-in reader and reading server of stubs/, and prints the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothReaderStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadCardExample {

	private static void put(byte[] text, int offset, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(bytes, 0, text, offset, bytes.length);
	}

	@Test
	public void readCard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		byte[] text = new byte[256];
		put(text, 0, "王五");
		put(text, 30, "1");
		put(text, 32, "01");
		put(text, 36, "19950615");
		put(text, 52, "广州市天河区体育西路1号");
		put(text, 122, "440106199506150011");
		put(text, 158, "广州市公安局天河分局");
		put(text, 188, "20210615");
		put(text, 204, "20410615");
		Bitmap face = Bitmap.createBitmap(16, 20, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.GRAY);
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.PNG, 100, photo);
		String mac = "00:11:22:33:44:55";
		BluetoothReaderStandIn.place(mac, new CardStandIn(text, photo.toByteArray()));

		try (ReadingServerStandIn server = new ReadingServerStandIn()) {
			BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper()), app);
			reader.setServerAddress("127.0.0.1");
			reader.setServerPort(server.port());
			if (reader.registerBlueCard(mac)) {
				System.out.println("读卡结果: " + reader.readCard_Sync());
			}
			reader.unRegisterBlueCard();
		}
	}
}
