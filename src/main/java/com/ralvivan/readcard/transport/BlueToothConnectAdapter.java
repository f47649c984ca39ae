/*
 * Connects to a Bluetooth device by MAC address over an RFCOMM socket and exchanges framed
 * commands with it as a ConnectAdapter. setTarget must run before connect, which picks a
 * socket-creation path from the build's manufacturer, model and release, connects, and keeps the
 * socket's streams. sendAndReceive writes one frame and rebuilds the reply from polled reads
 * through readAvailable, using a header length or, for iSpecial 1, a fixed size. The socket,
 * streams, state, lastSendTime and useAltProtocol are shared across calls; close resets them all
 * and connect clears useAltProtocol, so enableAltProtocol has to follow connect.
 */
package com.ralvivan.readcard.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralvivan.readcard.card.parse.ByteUtils;
import com.ralvivan.readcard.card.parse.ConnectState;
import com.ralvivan.readcard.card.parse.FileAssembler;
import com.ralvivan.readcard.card.parse.IdCardParser;
import com.ralvivan.readcard.card.parse.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BlueToothConnectAdapter extends ConnectAdapter {

	/**
	 * Deadline for one readAvailable call; a reply read in several pieces gets a fresh 3000 ms
	 * window per piece, so the whole reply can take longer.
	 */
	private static final long RECV_TIMEOUT_MS = 3000; // 接收超时时间
	private static final long RETRY_COUNT = 2; // 重复次数
	/**
	 * Measured from the last received response header, not from the last write; a send later than
	 * this throws before any bytes go out.
	 */
	private static final long INTERVAL_LIMIT_MS = 18 * 1000;  // 连续发送时，指令间隔时长（超过此时长则报错）

	private Context context = null;
	private BluetoothSocket socket = null;
	private BluetoothAdapter adapter = null;
	private String macAddress = null;
	private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectState state = ConnectState.FREE;

	/**
	 * -1 means no header received since connect or close; the interval check needs a positive
	 * value, so the first exchange is never rejected as too late.
	 */
	private long lastSendTime = -1;    // 上次发送指令的时间
	/**
	 * When true, frames go out unwrapped, replies use the 7-byte header layout, and keepAlive and
	 * sendAbort send nothing.
	 */
	private boolean useAltProtocol = false;

	InputStream inputStream = null;
	OutputStream outputStream = null;

	public BlueToothConnectAdapter() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 设置连接目标
	 * 
	 * @param context
	 * @param macAddress
	 *            蓝牙mac地址
	 * 
	 */
	public final void setTarget(final Context context, final String macAddress) {
		this.context = context;
		this.macAddress = macAddress;
	}

	/**
	 * 打开备用协议
	 */
	public final void enableAltProtocol() {
		useAltProtocol = true;
	}

	@Override
	public final boolean connect() {
		boolean result = false;
		// A null or empty address fails here before any Bluetooth call is made.
		Preconditions.checkArgument(!TextUtils.isEmpty(this.macAddress), "未选择蓝牙设备");
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			return false;
		}
		BluetoothDevice device = adapter.getRemoteDevice(this.macAddress);
		try {
			boolean isNeedSocketTrick = false;
			// A few manufacturer and release combinations take the reflective fixed-channel path
			// instead of a service-record lookup.
			if (Build.VERSION.RELEASE.startsWith("4.0.")) {
				isNeedSocketTrick = (isNeedSocketTrick || Build.MANUFACTURER.equals("samsung"));
				isNeedSocketTrick = (isNeedSocketTrick || Build.MANUFACTURER.equals("HTC"));
				isNeedSocketTrick = (isNeedSocketTrick || Build.MANUFACTURER.equals("Sony"));
			}
			isNeedSocketTrick = (isNeedSocketTrick || (Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER.equals("samsung")));
			isNeedSocketTrick = (isNeedSocketTrick || (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE.equals("2.3.5")));
			if(isNeedSocketTrick) {
				// 部分机型通过反射在固定通道上创建不安全的RFCOMM socket
				try {
		            // Calls the hidden createInsecureRfcommSocket(int) on channel 6; any
		            // reflection failure is only printed, and if socket stays null connect returns
		            // false.
		            Method m = device.getClass().getMethod("createInsecureRfcommSocket",  int.class); 
		            socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(6)); 
		        } catch (SecurityException e) { 
		            e.printStackTrace();
		        } catch (NoSuchMethodException e) {
		            e.printStackTrace();
		        } catch (IllegalArgumentException e) {
		            e.printStackTrace();
		        } catch (IllegalAccessException e) {
		            e.printStackTrace();
		        } catch (InvocationTargetException e) {
		            e.printStackTrace();
		        }
			} else {
				boolean isNeedCreateSocketFix = false;
				// Two specific device models get the authenticated socket; every other device gets
				// the insecure variant, which does not require an authenticated link key.
				isNeedCreateSocketFix = isNeedCreateSocketFix || (Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("2013022") && Build.VERSION.RELEASE.equals("4.2.1"));
				isNeedCreateSocketFix = isNeedCreateSocketFix || (Build.MODEL.equals("Lenovo A820"));
				if(isNeedCreateSocketFix) {
					socket = device.createRfcommSocketToServiceRecord(sppUuid);
				} else {
					socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
				}
				
			}
			if (socket != null) {
				// Blocks until the link is up or throws; a throw lands in the catch below, so
				// state and streams are not updated and false is returned.
				socket.connect();
				this.inputStream = socket.getInputStream();
				this.outputStream = socket.getOutputStream();
				this.state = ConnectState.CONNECTED;
				useAltProtocol = false;
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String log = "create() failed" + e;
		}
		return result;
	}

	@Override
	public final boolean isConnected() {
		
		return BluetoothAdapter.getDefaultAdapter().isEnabled() && macAddress != null && state == ConnectState.CONNECTED && this.socket != null && this.socket.isConnected();
	}

	@Override
	public final void close() {

		if (this.socket != null) {
			try {
				// The reflective teardown runs first, then the regular close; each has its own
				// catch, so a failure in one still lets the rest of close run.
				forceCloseSocket(this.socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.socket = null;
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.state = ConnectState.FREE;
		this.socket = null;
		this.outputStream = null;
		this.inputStream = null;
		this.lastSendTime = -1;
		this.useAltProtocol = false;
	}

	@SuppressWarnings("unused")
	@Override
	public final synchronized byte[] sendAndReceive(byte[] send, boolean needRes, int iSpecial) throws IOException {
		if (this.outputStream == null) {
			throw new IOException("请检测蓝牙连接状态");
		}
		byte[] out = null;
		if (send != null) {
			if(!useAltProtocol) {
				// Under the default protocol a frame that isValidFrame rejects is passed through
				// wrapWithLength first; the alternate protocol sends bytes as given.
				if(!IdCardParser.isValidFrame(send)) {
					send = IdCardParser.wrapWithLength(send);
				}
			}
			// sent
			String log = "BT send->" + ByteUtils.toHexLog(send);

			boolean isAboutTime = false;
			long now = System.currentTimeMillis();
			// Example: last header at t=0, send at t=18001 ms gives 18001 > 18000, so it throws;
			// at exactly 18000 ms it still goes through.
			if (this.lastSendTime > 0 && (now - this.lastSendTime > INTERVAL_LIMIT_MS)) {
				isAboutTime = true;
			}
			if (isAboutTime) {
				throw new IOException("两次指令间隔时间过长");
			} else {
				this.outputStream.write(send);
				this.outputStream.flush();
				
				if(needRes) {
					// iSpecial 1 skips header parsing and reads a fixed-size block, but only under
					// the default protocol.
					if(iSpecial == 1 && useAltProtocol == false) {
						out = readFileData();
					} else {
						// receive
						byte[] res_head = null;
						int dataLen = -1;
						
						// readAvailable keeps reading until it has more than the given count, so
						// at least 7 bytes for the alternate header and 2 for the default, which
						// makes the length indexes below valid.
						if(useAltProtocol) {
							// 备用协议首段最少读取的长度
							res_head = readAvailable(true, 6);
						} else {
							// 默认协议首段最少读取的长度
							res_head = readAvailable(true, 1);
						}
						
						log = "BT recv->" + ByteUtils.toHexLog(res_head);
						
						// A header shorter than the minimum (7 bytes for the alt protocol, 2 for
						// the default) is treated as no response.
						if (res_head != null && res_head.length > (useAltProtocol ? 6 : 1)) {
								// Set as soon as a long enough header arrives, before its length
								// is checked.
								this.lastSendTime = System.currentTimeMillis();
								if(useAltProtocol) {
									// The alternate length comes from header bytes 5 and 6, handed
									// to bytesToInt as 6 then 5; the default uses bytes 0 and 1 in
									// order.
									dataLen = ByteUtils.bytesToInt(new byte[]{res_head[6], res_head[5]});
								} else {
									dataLen = ByteUtils.bytesToInt(new byte[]{res_head[0], res_head[1]});
								}
								
								if(dataLen < 0) {
									throw new IOException("响应数据异常，数据长度为：" + dataLen);
								} else {
									int currentLen = res_head.length;
									FileAssembler.Builder fileBuilder = FileAssembler.newBuilder();
									fileBuilder.append(res_head);
									
									// Default: dataLen counts the whole reply, header included.
									// Alternate: it excludes the 7-byte header, so dataLen 20
									// reads until at least 27 bytes. Pieces are appended whole, so
									// the result can run past the target.
									while(currentLen < dataLen + (useAltProtocol ? 7 : 0)) {
										// Each call returns the first chunk that arrives within
										// its own window; an empty chunk means that window timed
										// out.
										byte[] res = readAvailable(false, 0);
										if (res == null || res.length == 0) {
											throw new IOException("蓝牙未得到响应数据");
										} else {
											fileBuilder.append(res);
											currentLen += res.length;
										}
									}
									out = fileBuilder.build();
									log = "BT recv->" + ByteUtils.toHexLog(out);
								}
							
						} else {
							// 读取数据失败
							throw new IOException("蓝牙未得到响应数据");
						}
					}
				}
			}
		}
		return out;
	}

	@Override
	public final void keepAlive() {
		// Sends readPhotoFileCommand without waiting for a reply, then pauses 80 ms; any
		// IOException, including the interval check, is printed and dropped.
		if(!useAltProtocol) {
			try {
				if (isConnected()) {
					sendAndReceive(IdCardParser.readPhotoFileCommand, false, 0);
					SystemClock.sleep(80);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void sendAbort(byte[] data) {
		if(!useAltProtocol) {
			try {
				if (isConnected()) {
					// Sends readAuthCommand with no reply awaited; failures are only printed.
					sendAndReceive(IdCardParser.readAuthCommand, false, 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 在超时时间内读取可用数据，超时或出错时返回已读到的部分
	 *
	 * @param isFirstPiece 是否为第一次读取
	 * @param firstPieceLeastLength 第一次最少读取的长度
	 */
	private byte[] readAvailable(boolean isFirstPiece, int firstPieceLeastLength) {
		// Returns what was collected, possibly empty, when the deadline passes, available() stays
		// negative or an IOException occurs. While nothing is available the loop polls again at
		// once, without sleeping, until the deadline.
		long timeout = SystemClock.elapsedRealtime() + RECV_TIMEOUT_MS;
		long now = SystemClock.elapsedRealtime();
		FileAssembler.Builder fileBuilder = FileAssembler.newBuilder();
		int pieceSize = 0;
		while (now <= timeout && this.inputStream != null) {
			try {
				// 误重试
				int avail = -1;
				// available() is tried up to RETRY_COUNT times, sleeping 50 ms after each negative
				// result.
				for (int i = 0; i < RETRY_COUNT; i++) {
					avail = this.inputStream.available();
					if (avail >= 0) {
						break;
					} else {
						String log = "BT recv Retry->" + i;
						SystemClock.sleep(50);
					}
				}
				// 处理读取异常
				if (avail < 0) {
					String log = "avail < 0 跳出 avail->" + avail;
					break;
				}
				// 取出数据
				if (avail > 0) {
					String log = "avail > 0 跳出 avail->" + avail;
					byte[] bytes = new byte[avail];
					this.inputStream.read(bytes);
					fileBuilder.append(bytes);
					if (isFirstPiece == false) {
						break;
					} else {
						pieceSize += avail;
						// Strict comparison: with a minimum of 6, chunks of 4 then 3 total 7 and
						// stop; 4 then 2 total 6 and keep polling.
						if (pieceSize > firstPieceLeastLength) {
							log = "pieceSize > 1 跳出 pieceSize->" + pieceSize;
							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				String log = "avail > 0 跳出 异常->" + e.getMessage();
				break;
			}
			now = SystemClock.elapsedRealtime();
		}
		return fileBuilder.build();
	}

	private static boolean containsFrame(byte[] send) {
		return ByteUtils.toHex(send).contains(ByteUtils.toHex(IdCardParser.readIssueCommand));
	}

	private byte[] readFileData() throws IOException {
		int currentLen = 0;
		int dataLen = -1;
		
		// No header is parsed; pieces are read until at least 2632 bytes have arrived, and an
		// empty piece throws.
		dataLen = 1316 * 2;
		
		FileAssembler.Builder fileBuilder = FileAssembler.newBuilder();
		
		while(currentLen < dataLen) {
			byte[] res = readAvailable(false, 0);
			
			if (res == null || res.length == 0) {
				throw new IOException("蓝牙未得到响应数据");
			} else {
				String log = "OnGetFileCallBackAll_Test file->" + ByteUtils.toHexLog(res);
				fileBuilder.append(res);
				currentLen += res.length;
			}
		}
		
		return fileBuilder.build();
	}

	/**
	 * 通过反射关闭并清空socket底层的mSocket与mPfd
	 */
	private static void forceCloseSocket(BluetoothSocket socket) throws IOException {
		// Locks on the socket, reads its private mSocket and mPfd by reflection, shuts down and
		// closes each one found and nulls the field. A field that can't be read is printed and
		// skipped; an IOException from shutdown or close propagates to close, which catches it.
		synchronized (socket) {
			// mSocket
			{
				Field field = null;
				LocalSocket mSocket = null;
				try {
					field = socket.getClass().getDeclaredField("mSocket");
					field.setAccessible(true);
					mSocket = (LocalSocket) field.get(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mSocket != null) {
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
					try {
						field.set(socket, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// mPfd
			{
				Field field = null;
				ParcelFileDescriptor mPfd = null;
				try {
					field = socket.getClass().getDeclaredField("mPfd");
					field.setAccessible(true);
					mPfd = (ParcelFileDescriptor) field.get(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mPfd != null) {
					mPfd.close();
					try {
						field.set(socket, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
