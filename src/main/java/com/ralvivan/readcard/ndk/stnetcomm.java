package com.ralvivan.readcard.ndk;

import com.ralvivan.readcard.reader.CardReader;

public class stnetcomm {

	/**
	 * Shared by every instance and every static callback below, so the CardReader set last
	 * receives all callbacks.
	 */
	private static CardReader cardReader;

	/**
	 * Must run before any On... method, since each of them dereferences cardReader without a null
	 * check.
	 */
	public static void setCardReader(CardReader reader) {
		cardReader = reader;
	}

	/**
	 * 透传命令数据处理
	 */
	public static byte[] OnReceiveCallBack(byte[] datas, int datalen, int iprocess) throws Exception {
		// datalen is not passed on; transceive receives the whole datas array together with
		// iprocess.
		return cardReader.transceive(datas, iprocess);
	}
	/**
	 * 读取一片文件块
	 *
	 * @param blockindex 文件块序号
	 * @return 文件块数据
	 */
	public static byte[] OnGetFileCallBack(int blockindex) {
		return cardReader.readFileBlock(blockindex);
	}
	/**
	 * 读取所有文件组
	 *
	 */
	public static byte[] OnGetFileCallBackAll() {
		return cardReader.readCardFiles();
	}

	/**
	 * 接收最终结果
	 */
	public static void OnReceiveResult(byte[] bheadlen, int ilen, byte[] byt, byte[] authkey) {
		cardReader.onAesDataReceived(bheadlen, ilen, byt, authkey);
	}

	public static void OnReceiveError(int idcarterror, int readcardno) {
		cardReader.reportReadError(idcarterror, readcardno);
	}

	public static boolean OnSetVersion(int iVersion) {
		return cardReader.switchVersion(iVersion);
	}

	static {
		// 加载Jni库so文件
		System.loadLibrary("STReadCard");
	}

	/**
	 * 标识初始化接口
	 */
	public native void setJNIEnv();

	/**
	 * 连接本地透传服务
	 */
	public native boolean Connect(int waitseconds, String sIP, int port, String username, String userpass,
			String userqx, int versionnum, byte[] key, boolean isJiaMi, int count);

	/**
	 * 连接一体机透传服务
	 */
	public native boolean ConnectYiTiJi(String sIP, int port, byte[] key);

	/**
	 * 获取lib版本
	 * 
	 * @return lib版本
	 */
	public native String getVersion();

	/**
	 * 取内核命令枚举
	 */
	public native void getFirst();

	/**
	 * 内核返回结果命令组成
	 */
	public native int getXXX(byte key[], byte yy[]);

	/**
	 * 结束透传服务
	 */
	public native void Close();

}
