/*
 * Wraps a CardSDK obtained in Bluetooth mode and forwards each public call to it. The constructor
 * hands the SDK the caller's Context and Handler. registerBlueCard passes a device serial to the
 * SDK. Reads, SIM calls, server, key and code settings then all act on that one SDK object.
 * readCard starts an asynchronous read, while readCard_Sync and getCardInfo read in place.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.readcard.openapi.CardSDK;

public final class BluetoothReader {

	private CardSDK cardSDK;

	public BluetoothReader(Handler iHandler, Context context) {
		// The mode selects the Bluetooth transport; context and handler are set right after,
		// before any other method can reach the SDK.
		cardSDK = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
		cardSDK.setContext(context);
		cardSDK.setHandler(iHandler);
	}

	public final boolean registerBlueCard(String strSerial) {
		return cardSDK.registerBTCard(strSerial);
	}

	public final void readCard() {
		cardSDK.readCard_Async();
	}

	// Returns the card data, or the error code as text when reading fails
	public final String readCard_Sync() {
		CardSDK.IDCardResult res = cardSDK.readCard_Sync();
		// On success the card data is returned unchanged; any other Error yields only its numeric
		// code through String.valueOf, so callers tell data from failure by content.
		return res.getError() == CardSDK.Error.success ? res.getResult() : String.valueOf(res.getError().getCode());
	}

	public final String getCardInfo() {
		// Delegates to readCard_Sync, so both return the same text.
		return readCard_Sync();
	}

	public final boolean unRegisterBlueCard() {
		return cardSDK.unRegisterCard();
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

	public final void setKey(String strkey) {
		cardSDK.setKey(strkey);
	}

	public final int readSimICCID(byte[] data) {
		return cardSDK.readSimICCID(data);
	}

	public final String readIMSI() {
		return cardSDK.readIMSI();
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

	public final String getCardAID() {
		return cardSDK.getCardAID();
	}

	public final void OnDestroy() {
		// Same SDK call as unRegisterBlueCard, but the boolean result is dropped.
		cardSDK.unRegisterCard();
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
