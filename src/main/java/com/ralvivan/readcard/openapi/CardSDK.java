package com.ralvivan.readcard.openapi;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.readcard.reader.CardReader;
import com.ralvivan.readcard.card.parse.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * sdk调用client入口 通过管理类获取不同通信方式的实例后 调用对应的读卡/读sim/写sim/获取设备信息相关接口进行操作
 * <p>
 * 类型说明：
 *
 * @see Mode 标识当前模块通信方式 蓝牙/OTG/NFC
 * @see CardSDK 当前模块的入口 通过 getInstance(Mode) 获取不同通信方式的实例后 调用对应的读卡/读sim/写sim/获取设备信息相关接口进行操作
 * @see IDCardResult 读卡结果类型
 * @see Error 读卡失败的返回错误信息
 * @see DeviceInfo 读取的设备信息
 * @see OnReadIDCardResultListener 异步读卡结果回调
 * @see OnReadIDCardProgressListener 异步读卡进度回调
 */
public class CardSDK {
	/**
	 * 通信方式类型定义：蓝牙、OTG、NFC
	 */
	public enum Mode {
		BlueTooth, OTG, NFC
	}

	/**
	 * Holds one CardSDK, and so one CardReader, per Mode; entries are created on first request and
	 * never removed here.
	 */
	private static Map<Mode, CardSDK> controlMap = new HashMap<Mode, CardSDK>();

	/**
	 * 通过当前的Mode得到此类的单例服务类<CardSDK>
	 *
	 * @param mode 当前的通讯方式
	 * @return 单例服务类 CardSDK
	 */
	public static CardSDK getInstance(Mode mode) {
		// Null is rejected up front because the constructor's switch on a null enum would throw a
		// NullPointerException.
		Preconditions.checkArgument(mode != null, "Mode类型不能为空");
		// Repeated calls with the same Mode return the same object, so server address, key and
		// listeners set by one caller are seen by all.
		CardSDK current = controlMap.get(mode);
		if (current == null) {
			current = new CardSDK(mode);
			controlMap.put(mode, current);
		}
		return current;
	}

	/**
	 * 异步读卡结果回调
	 *
	 */
	public static abstract class OnReadIDCardResultListener {
		/**
		 * 读卡成功
		 *
		 * @param idCardContent json字串形式的读卡数据
		 */
		public abstract void onReadSuccess(String idCardContent);

		/**
		 * 读卡失败
		 *
		 * @param error 错误类型值
		 */
		public abstract void onReadError(Error error);
	}

	/**
	 * 异步读卡进度回调
	 *
	 */
	public static abstract class OnReadIDCardProgressListener {
		/**
		 * 通知进度
		 *
		 * @param percent 反馈进度
		 */
		public abstract void onReadProgress(int percent);
	}

	/**
	 * 读卡结果内部结构类型 {@link Error} 错误类型;
	 * result 读卡内容的json字串形式
	 */
	public static class IDCardResult {
		/**
		 * Both fields are set only here and have no setters, so a result never changes after
		 * construction.
		 */
		public IDCardResult(Error error, String result) {
			this.error = error;
			this.result = result;
		}

		private Error error;
		private String result;

		/**
		 * 返回错误类型码
		 *
		 * @return {@link Error} 错误类型
		 */
		public Error getError() {
			return error;
		}

		/**
		 * 返回读卡结果
		 *
		 * @return json字串形式的读卡结果
		 */

		public String getResult() {
			return result;
		}
	}

	/**
	 * 读卡错误信息，包含错误码和描述
	 */
	public static enum Error {
		/**
		 * Codes are unique and are what Valueof matches on; messages are not, since several codes
		 * share "读卡失败" or "网络异常", so a message cannot identify the error.
		 */
		success(0, "成功"), err_no_idcard(1, "未放置身份证"), err_read_card_fail(2, "读卡失败"), err_network_timeout(3,
				"网络超时"), err_auth_fail(4, "认证失败"), err_decode_img(5, "照片解析失败"), err_network_exception(6,
				"网络异常"), err_sam(7, "网络异常"), err_read_idcardfile(8, "读卡失败"), err_idcard_parse(9, "读卡失败"),
		err_network_bad(10, "网络较差,建议更换网络"), err_server_busy(11, "网络异常"), err_server_die(12, "网络异常"),
		err_connect_device(13, "检查与设备连接状态"), err_rf_return_data(14, "读卡失败"), err_rf_get_data(15, "读卡失败"),
		err_version_consult(16, "读卡失败"), err_connect_server(-1, "连接服务器失败"), err_no_result(-2, "无返回结果"),
		err_read_busy(99, "读卡任务忙碌"), err_read_break(98,"读卡中断"),err_702_find_card_error(100, "读卡失败"),err_702_select_card_error(101,"读卡失败"),err_702_read_card_error(102,"读卡失败"),err_unknown(-3, "未知错误");

		private Error(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		/**
		 * 通过值status返回类型：{@link Error}
		 *
		 * @param status 输入整数型状态码
		 * @return {@link Error} 对应状态码
		 */
		public static Error Valueof(int status) {
			// Linear scan over all constants; the first constant whose code matches is returned.
			for (Error error : Error.values()) {
				if (error.code == status)
					return error;
			}
			// Any code not listed, such as 17 or -4, ends up here, and so does err_unknown's own
			// code -3.
			return err_unknown;
		}

		private int code;
		private String msg;

		/**
		 * 获取status
		 *
		 * @return 返回status
		 */
		public final int getCode() {
			return code;
		}

		/**
		 * 获取错误信息
		 *
		 * @return 返回描述字符串
		 */
		public final String getMsg() {
			return msg;
		}

	}

	private CardReader cardReader;
	private Mode currentMode;

	/**
	 * Each instance owns a fresh CardReader; nothing in this class replaces it afterwards.
	 */
	private CardSDK(Mode mode) {
		this.currentMode = mode;
		this.cardReader = new CardReader();
		// Maps the public Mode onto the reader's ConnectMode one to one; the default branch is
		// never reached, because mode is non-null and all three constants are handled.
		switch (mode) {
			case BlueTooth:
				cardReader.setConnectMode(CardReader.ConnectMode.BlueTooth);
				break;
			case OTG:
				cardReader.setConnectMode(CardReader.ConnectMode.OTG);
				break;
			case NFC:
				cardReader.setConnectMode(CardReader.ConnectMode.NFC);
				break;
			default:
		}
	}

	/**
	 * 手机OTG、NFC接口，初始化操作，必须在读卡前调用， 否则会影响读卡
	 *
	 * @param context 上下文
	 */
	public void setContext(Context context) {
		cardReader.setContext(context);
	}

	/**
	 * 手机OTG接口，初始化操作，必须在读卡前调用，否则会影响读卡
	 *
	 * @param handler 处理类
	 */
	public void setHandler(Handler handler) {
		cardReader.setHandler(handler);
	}

	/**
	 * 获取PKI服务器端口
	 *
	 * @return 返回服务器端口号
	 */
	public int getServerPort() {
		return cardReader.getServerPort();
	}

	/**
	 * 设置PKI服务器端口
	 *
	 * @param serverPort 端口号
	 */
	public void setServerPort(int serverPort) {
		cardReader.setServerPort(serverPort);
	}

	/**
	 * 获取PKI服务器地址
	 *
	 * @return 返回服务器地址
	 */
	public String getServerAddress() {
		return cardReader.getServerAddress();
	}

	/**
	 * 设置PKI服务器地址
	 *
	 * @param serverAddress 路径地址
	 */
	public void setServerAddress(String serverAddress) {
		cardReader.setServerAddress(serverAddress);
	}
    /**
     * 设置sim相关操作的key
     * @param strkey key字串
     */
	public void setKey(String strkey) {
		cardReader.setKey(strkey);
	}

	/**
	 * 设置Code
	 */
	public void setCode(int iCode) {
		// Writes the reader's cardModel field directly; iCode is not checked here.
		this.cardReader.cardModel = iCode;
	}

	/**
	 * 注册蓝牙读卡设备，以供后续读卡流程使用
	 *
	 * @param device 蓝牙设备的地址
	 * @return 是否已连接到读卡设备， {@value true}表示已连接
	 */
	public boolean registerBTCard(String device) {
		return cardReader.connectBlueTooth(device);
	}

	/**
	 * 注册OTG读卡设备，以供后续读卡流程使用
	 *
	 * @return 是否已连接到读卡设备，{@value true}表示已连接
	 */
	public boolean registerOTGCard() {
		return cardReader.connectOtg();
	}

	/**
	 * 注册NFC读卡设备，以供后续读卡流程使用
	 *
	 * @return 是否已连接到读卡设备，{@value true}表示已连接
	 */
	public boolean registerNFCCard(Tag tag) {
		return cardReader.connectNfc(tag);
	}

	/**
	 * 注册NFC读卡设备，以供后续读卡流程使用
	 *
	 * @return 是否已连接到读卡设备，{@value true}表示已连接
	 */
	public boolean registerNFCCard(Intent intent) {
		return cardReader.connectNfcFromIntent(intent);
	}

	/**
	 * 断开连接的读卡设备
	 *
	 * @return 是否成功断开了已连接的读卡设备，{@value true}表示成功
	 */
	public boolean unRegisterCard() {
		return cardReader.closeConnection();
	}

	/**
	 * 设置进度条的监听者
	 *
	 * @param listener 监听者对象
	 */
	public void setOnReadIDCardProgressListener(OnReadIDCardProgressListener listener) {
		cardReader.setProgressListener(listener);
	}

	/**
	 * 设置异步读卡结果的监听对象
	 *
	 * @param listener 监听者对象
	 */

	public void setOnReadIDCardResultListener(OnReadIDCardResultListener listener) {
		cardReader.setResultListener(listener);
	}

	/**
	 * 同步读卡 根据已注册的读卡设备来发起读二代证操作，结果通过IDCardResult类反馈
	 *
	 * @return 读卡结果内部结构类型 {@link Error} 错误类型; 读卡内容的json字串
	 */
	synchronized public IDCardResult readCard_Sync() {
		// The lock is this instance only, so two reads on the same Mode run one after the other,
		// while instances for different modes have separate CardReaders and are not serialized
		// against each other.
		return cardReader.readIdCardSync();
	}

	/*
	 * 异步读卡 线程
	 */
	synchronized public void readCard_Async() {
		// The lock is held only while readIdCardAsync runs; the result is delivered through the
		// listener set with setOnReadIDCardResultListener.
		cardReader.readIdCardAsync();
	}

	/**
	 * 读取SIM卡的ICCID
	 *
	 * @param simInfo 用于接收ICCID的内容
	 * @return 读取结果
	 */
	public int readSimICCID(byte[] simInfo) {
		// This and every SIM and device method below reject NFC mode through the same check before
		// touching the reader.
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readSimIccid(simInfo);
	}

	/**
	 * 读取SIM卡的IMSI
	 *
	 * @return SIM卡的IMSI
	 */
	public String readIMSI() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readImsi();
	}

	/**
	 * 将IMSI和短信号同时写入到接口板中
	 * 
	 * @param imsi  IMSI号码
	 * @param smsNo 短信号
	 * @return 执行结果
	 */
	public int writeSimCard(String imsi, String smsNo) {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.writeImsiAndSms(imsi, smsNo);
	}

	/**
	 * 将IMSI写入接口板
	 *
	 * @param imsi IMSI号码
	 * @return 执行结果
	 */
	public int writeSimImsi(String imsi) {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.writeImsi(true, imsi);
	}

	/**
	 * 将短信号写入接口板
	 *
	 * @param smsNo 短信号
	 * @return 执行结果
	 */
	public int writeSimSmsNo(String smsNo) {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.writeSmsNumber(true, smsNo);
	}

	/**
	 * 传递APDU指令至接口板，返回相应的结果
	 *
	 * @param apduCommand APDU指令
	 * @return 返回指令结果
	 */
	public String transmitCard(String apduCommand) {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.transmitApdu(apduCommand);
	}

	/**
	 * 接口板模块指令初始化
	 *
	 * @return 是否成功初始化
	 */
	public boolean simInit() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.simInit();
	}

	/**
	 * 读取读SIM卡的序列号
	 *
	 * @return 返回读卡序列号
	 */
	public String getSerialNumber() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readDeviceSerial(true, 3);
	}

	/**
	 * 获取卡的AID
	 *
	 * @return 返回卡的AID
	 */
	public String getCardAID() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readAuid();
	}

	/**
	 * 获取当前设备的电压
	 *
	 * @return 返回电压值
	 */
	public float getVoltage() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readVoltage(true);
	}

	/**
	 * 获取当前接口板的版本号
	 *
	 * @return 返回接口板的版本数据
	 */
	public String getVersion() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readVersion(true);
	}

	/**
	 * 获取SIM状态
	 *
	 * @return 状态值
	 */
	public int getSimState() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.readDeviceState(true);
	}

	/**
	 * 获取当前设备的信息,包括版本号、电池电压、状态
	 *
	 * @return {@link DeviceInfo} 获取的具体设备信息
	 */
	public DeviceInfo getDeviceInfo() {
		Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return cardReader.getDeviceInfo();
	}

	/**
	 * 设备信息：电压、版本号、状态
	 */
	public static class DeviceInfo {

		private float voltage;
		private String version;
		private int state;

		/**
		 * Fields are assigned only here and have no setters, so a DeviceInfo is a fixed snapshot
		 * of voltage, version and state.
		 */
		public DeviceInfo(float voltage, String version, int state) {
			super();
			this.voltage = voltage;
			this.version = version;
			this.state = state;
		}

		/**
		 * 获取设备读取的电压数值
		 *
		 * @return 设备读取的电压数值
		 */
		public float getVoltage() {
			return voltage;
		}

		/**
		 * 获取设备的版本号
		 *
		 * @return 设备的版本号
		 */
		public String getVersion() {
			return version;
		}

		/**
		 * 获取当前设备状态
		 *
		 * @return 当前设备状态
		 */
		public int getState() {
			return state;
		}

	}

}
