package cn.com.ralvivan.mediator;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvivan.readcard.standin.CardStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Cards laid out for the stand-in readers: the card text as the card stores it and a photo.
 */
public final class Cards {

	/**
	 * 256 bytes of card text with each string in UTF-16LE at the offset before it.
	 */
	public static byte[] text(Object... offsetsAndValues) {
		byte[] text = new byte[256];
		for (int i = 0; i < offsetsAndValues.length; i += 2) {
			byte[] value = ((String) offsetsAndValues[i + 1]).getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(value, 0, text, (Integer) offsetsAndValues[i], value.length);
		}
		return text;
	}

	public static byte[] resident() {
		return text(0, "张三", 30, "1", 32, "01", 36, "19900101", 52, "北京市东城区长安街1号", 122, "110101199001011234",
				158, "北京市公安局东城分局", 188, "20200101", 204, "20400101");
	}

	public static byte[] photo() {
		Bitmap bitmap = Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static CardStandIn residentCard() {
		return new CardStandIn(resident(), photo());
	}
}
