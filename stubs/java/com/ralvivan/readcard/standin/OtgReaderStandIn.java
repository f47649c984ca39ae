/*
 * Imitates a USB card reader for tests: attach points the shared card at a new device with one
 * bulk endpoint each way. Each outgoing frame's answer is queued in 64-byte frames, and later
 * inbound transfers hand those frames out.
 */
package com.ralvivan.readcard.standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ralvivan.readcard.card.parse.IdCardParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB OTG card reader: a UsbDevice with a vendor and product id that
 * OtgConnectAdapter accepts, added to Robolectric's ShadowUsbManager, and this shadow of
 * UsbDeviceConnection that carries 64-byte bulk frames to and from the CardStandIn attached.
 * A file read answers the record padded to the 2880 bytes that the adapter reads.
 */
@Implements(UsbDeviceConnection.class)
public class OtgReaderStandIn extends ShadowUsbDeviceConnection {
	private static final int FRAME = 64;
	private static final int FILE_STREAM = 2880;
	private static CardStandIn reader;
	private static byte[] pending = new byte[0];

	public static UsbDevice attach(Context context, CardStandIn card) {
		reader = card;
		pending = new byte[0];
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, FRAME, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, FRAME, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 2414, 1539, 0, 0, 0, "reader", "reader", "1.0",
				new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "1";
			}
		});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/**
	 * Always true here, whatever the arguments; on a real device claiming can fail.
	 */
	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	/**
	 * Unlike Android, this ignores timeout. An inbound transfer returns -1 at once when under 64
	 * bytes are queued. Outgoing frames always report length as sent.
	 */
	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (OtgReaderStandIn.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				byte[] body = Arrays.copyOfRange(buffer, 2, IdCardParser.getDataLength(buffer));
				byte[] answer = reader.answer(body);
				if (answer != null) {
					boolean file = CardStandIn.command(body) == CardStandIn.FILE_READ;
					answer = file ? answer : IdCardParser.wrapWithLength(answer);
					int size = file ? FILE_STREAM : (answer.length + FRAME - 1) / FRAME * FRAME;
					byte[] all = Arrays.copyOf(pending, pending.length + size);
					System.arraycopy(answer, 0, all, pending.length, answer.length);
					pending = all;
				}
				return length;
			}
			if (pending.length < FRAME) {
				return -1;
			}
			System.arraycopy(pending, 0, buffer, 0, FRAME);
			pending = Arrays.copyOfRange(pending, FRAME, pending.length);
			return FRAME;
		}
	}
}
