/*
 * Talks to a USB device in host mode as a ConnectAdapter, exchanging fixed 64-byte frames.
 * setContext must run before connect, which picks the first attached device matching one of three
 * vendor/product ID pairs, asks for permission if needed, and claims interface 0 with endpoint 1
 * for writes and endpoint 0 for reads. sendAndReceive pads each command to 64 bytes, writes it in
 * one bulk transfer and gathers the reply from readFrame until the header's length is reached, or
 * reads a fixed block through readFileData when iSpecial is 1. close releases the interface and
 * resets lastSendTime.
 */
package com.ralvivan.readcard.transport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralvivan.readcard.card.parse.ByteUtils;
import com.ralvivan.readcard.card.parse.FileAssembler;
import com.ralvivan.readcard.card.parse.IdCardParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class OtgConnectAdapter extends ConnectAdapter {
	/**
	 * Timeout for each bulk transfer, write and read alike.
	 */
	private static final long RECV_TIMEOUT_MS = 3000; // 接收超时时间
	private static final long INTERVAL_LIMIT_MS = 18 * 1000;  // 连续发送时，指令间隔时长（超过此时长则报错）
	/**
	 * Permission results are broadcast with this action.
	 */
	private static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

	private Context context = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;

	private long lastSendTime = -1;    // 上次发送指令的时间
	
	/**
	 * 设置上下文
	 * @param context
	 */
	public final void setContext(Context context) {
		this.context = context;
	}

	@Override
	public final boolean connect() {
		UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = null;
		if (usbManager != null) {
			HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
			if (usbDeviceList != null) {
				Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
				while (deviceIterator.hasNext()) {
					UsbDevice tempDevice = deviceIterator.next();
					// The loop stops at the first match; with several matching devices the
					// HashMap's iteration order decides.
					if (tempDevice.getVendorId() == 2414 && tempDevice.getProductId() == 1539) {
						usbDevice = tempDevice;
						break;
					} else if (tempDevice.getVendorId() == 4292 && tempDevice.getProductId() == 35355) {
						usbDevice = tempDevice;
						break;
					} else if (tempDevice.getVendorId() == 8213 && tempDevice.getProductId() == 8) {
						usbDevice = tempDevice;
						break;
					}
				}
			}
		}
		if(usbDevice == null) {
			return false;
		} else {
			// Without permission the request is shown and false is returned at once; connect has
			// to be called again once access is granted.
			if(!usbManager.hasPermission(usbDevice)) {
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_ATTACHED), 0);
				usbManager.requestPermission(usbDevice, mPermissionIntent);
				return false;
			}
			
			if(!usbManager.hasPermission(usbDevice)) {
				return false;
			}
			
			this.usbInterface = usbDevice.getInterface(0);
			this.writeEndpoint = this.usbInterface.getEndpoint(1);
			this.readEndpoint = this.usbInterface.getEndpoint(0);
			this.connection = usbManager.openDevice(usbDevice);

			if (this.usbInterface == null || this.writeEndpoint == null || this.readEndpoint == null || this.connection == null) {
				return false;
			} else {
				// With force true a kernel driver holding the interface is detached; the claim
				// result is connect's result.
				return this.connection.claimInterface(this.usbInterface, true);
			}
		}
	}


	@Override
	public final boolean isConnected() {
		
		// Claims the interface again on every call and reports that result.
		return this.context != null && this.usbInterface != null && this.connection != null && this.connection.claimInterface(this.usbInterface, true);
	}

	@Override
	public final void close() {

		if (this.connection != null) {
			this.connection.releaseInterface(this.usbInterface);
			this.connection.close();
		}
		this.usbInterface = null;
		this.connection = null;
		this.readEndpoint = null;
		this.writeEndpoint = null;

		this.lastSendTime = -1;
	}

	@Override
	public final synchronized byte[] sendAndReceive(byte[] send, boolean needRes, int iSpecial) throws IOException {
		byte[] data = null;
		byte[] data64 = null;

		if (send != null) {
			if(!IdCardParser.isValidFrame(send)) {
				send = IdCardParser.wrapWithLength(send);
			}
			
			// 不足64字节时补零
			if(send.length < 64) {
				data64 = new byte[64];
				Arrays.fill(data64, (byte)0);
				for(int i=0;i<send.length;i++) {
					data64[i] = send[i];
				}
				send = data64;
			}
			// sent
			String log = "OTG send->" + ByteUtils.toHexLog(send);
			if (this.connection != null) {
				boolean isAboutTime = false;
				long now = System.currentTimeMillis();
				// The first send after connect or close always passes because lastSendTime is -1
				// then.
				if (this.lastSendTime > 0 && now - this.lastSendTime > INTERVAL_LIMIT_MS) {
					isAboutTime = true;
				}
				if (isAboutTime) {
					throw new IOException("两次指令间隔时间过长");
				} else {
					if(this.connection.bulkTransfer(this.writeEndpoint, send, send.length, (int) RECV_TIMEOUT_MS) == 64) {
						if(needRes) {
							// Fixed block: 1440 * 2 = 2880 bytes, exactly 45 frames of 64.
							if(iSpecial == 1) {
								data = readFileData();
							} else {
								int currentLen = 0;
								int dataLen = -1;
								byte[] res_head = null;
								byte[] res = null;
								
								// 读取响应头
								res_head = readFrame();
								
								log = "OTG recv->" + ByteUtils.toHexLog(res_head);
								
								// Example: header length 150 reads the 64-byte header plus two
								// more frames, 192 bytes, before trimToLength runs on the result.
								if(res_head != null && res_head.length > 1) {
									dataLen = IdCardParser.getDataLength(res_head);
									
									if(dataLen < 0) {
										throw new IOException("响应数据异常，数据长度为：" + dataLen);
									} else {
										// Only a reply with a non-negative length restarts the
										// interval clock.
										this.lastSendTime = System.currentTimeMillis();
										
										currentLen = res_head.length;
										
										FileAssembler.Builder fileBuilder = FileAssembler.newBuilder();
										fileBuilder.append(res_head);
										
										while(currentLen < dataLen) {
											res = readFrame();
											
											if (res == null) {
												throw new IOException("OTG未得到响应数据");
											} else {
												fileBuilder.append(res);
												currentLen += res.length;
											}
										}
										
										data = IdCardParser.trimToLength(fileBuilder.build());
									}
								} else {
									// 读取数据失败
									throw new IOException("OTG未得到响应数据");
								}
							}
						}
					} else {
						throw new IOException("OTG发送指令异常");
					}
					
				}
			} else {
				throw new IOException("UsbDeviceConnection为空");
			}
		}
		return data;
	}

	@Override
	public final void keepAlive() {
		try {
			if (isConnected()) {
				// Sends readPhotoFileCommand with no reply awaited, then waits 80 ms; errors are
				// printed and dropped.
				sendAndReceive(IdCardParser.readPhotoFileCommand, false, 0);
				SystemClock.sleep(80);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void sendAbort(byte[] data) {
		try {
			if (isConnected()) {
				// Sends the caller's bytes without reading a reply; errors are only printed.
				sendAndReceive(data, false, 0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取USB设备序列号
	 *
	 * @return 序列号，未连接时为null
	 */
	@SuppressWarnings("unused")
	private String getSerialNumber() {
		String sn = null;
		UsbDeviceConnection myUsbDeviceConnection = this.connection;
		if (myUsbDeviceConnection != null) {
			sn = myUsbDeviceConnection.getSerial();
		}
		return sn;
	}

	private byte[] readFrame() {
		byte[] res = new byte[64];
		
		// Any result other than a full 64 bytes, including the -1 a failed or timed-out transfer
		// gives, becomes null.
		if(this.connection.bulkTransfer(this.readEndpoint, res, res.length, (int) RECV_TIMEOUT_MS) != 64) {
			res = null;
		}
		
		return res;
	}

	private byte[] readFileData() throws IOException {
		int currentLen = 0;
		int dataLen = -1;
		
		// No header is read; frames are read until 2880 bytes, and any missing frame throws.
		dataLen = 1440 * 2;
		
		FileAssembler.Builder fileBuilder = FileAssembler.newBuilder();
		
		while(currentLen < dataLen) {
			byte[] res = readFrame();
			
			if (res == null) {
				throw new IOException("OTG未得到响应数据");
			} else {
				fileBuilder.append(res);
				currentLen += res.length;
			}
		}
		
		return fileBuilder.build();
	}
}
