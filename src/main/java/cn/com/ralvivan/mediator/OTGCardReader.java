/*
 * Wraps a CardSDK obtained in OTG mode, given the caller's Context and Handler at construction,
 * and forwards each call to it. registerOTGCard registers the attached reader with the SDK.
 * readCard starts an asynchronous read, while readCard_Sync and getCardInfo read in place and
 * return data or an error code as text. Key, server and code setters configure the same SDK
 * object, and OnDestroy unregisters it.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.readcard.openapi.CardSDK;

public final class OTGCardReader {

	private CardSDK cardSDK;

	public OTGCardReader(Handler iHandler, Context context) {
		cardSDK = CardSDK.getInstance(CardSDK.Mode.OTG);
		cardSDK.setContext(context);
		cardSDK.setHandler(iHandler);
	}

	public final synchronized
	boolean registerOTGCard() {
		return cardSDK.registerOTGCard();
	}

	public final void readCard() {
		cardSDK.readCard_Async();
	}

	public final String getCardInfo() {
		// Delegates to readCard_Sync, so both return the same text.
		return readCard_Sync();
	}

	public final int getServerPort() {
		return cardSDK.getServerPort();
	}

	public final void setServerPort(int nPort) {
		cardSDK.setServerPort(nPort);
	}

	public final String getServerAddress() {
		return cardSDK.getServerAddress();
	}

	public final void setServerAddress(String strValue) {
		cardSDK.setServerAddress(strValue);
	}

	// Returns the card data, or the error code as text when reading fails
	public final String readCard_Sync() {
		CardSDK.IDCardResult res = cardSDK.readCard_Sync();
		// On success the card data; otherwise the Error's numeric code through String.valueOf.
		return res.getError() == CardSDK.Error.success ? res.getResult() : String.valueOf(res.getError().getCode());
	}

	public final void setKey(String strkey) {
		cardSDK.setKey(strkey);
	}

	public final int readSimICCID(byte[] data) {
		return cardSDK.readSimICCID(data);
	}

	public final int writeSimCard(String strImsi, String carType) {
		return cardSDK.writeSimCard(strImsi, carType);
	}

	public final String TransmitCard(String param) {
		return cardSDK.transmitCard(param);
	}

	public final boolean SimInit() {
		return cardSDK.simInit();
	}

	public final String getSerialNumber() {
		return cardSDK.getSerialNumber();
	}

	public final void OnDestroy() {
		// Unregisters the card; the SDK's boolean result is not passed on.
		cardSDK.unRegisterCard();
	}

	public final String getCardAID() {
		return cardSDK.getCardAID();
	}

	public final float getVoltage() {
		return cardSDK.getVoltage();
	}

	public final String getVersion() {
		return cardSDK.getVersion();
	}

	public final void setCode(int iCode) {
		cardSDK.setCode(iCode);
	}

}
