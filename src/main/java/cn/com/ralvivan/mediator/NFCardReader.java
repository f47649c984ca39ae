/*
 * Connects an Activity's NFC intents to a CardSDK obtained in NFC mode. EnableSystemNFCMessage
 * routes tag intents to the current Activity through foreground dispatch, and
 * DisableSystemNFCMessage turns that off. An Intent received this way can be checked with isNFC
 * and handed to a readCardWithIntent method. That method registers the tag with the SDK, and the
 * sync forms read it at once. Server, key and teardown calls go to the same SDK object.
 */
package cn.com.ralvivan.mediator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.widget.Toast;

import com.ralvivan.readcard.openapi.CardSDK;

public final class NFCardReader {

	private Context context;
	private CardSDK cardSDK;

	public NFCardReader(Handler iHandler, Context context) {
		// Kept because the enable and disable methods cast it to Activity and build the dispatch
		// intent from its class; a non-Activity context makes those casts throw
		// ClassCastException.
		this.context = context;
		cardSDK = CardSDK.getInstance(CardSDK.Mode.NFC);
		cardSDK.setContext(context);
		cardSDK.setHandler(iHandler);
	}

	public final boolean EnableSystemNFCMessage() {
		boolean res = false;
		// No NFC system service means the device lacks NFC, so a toast is shown and false is
		// returned.
		if (this.context.getSystemService(Context.NFC_SERVICE) == null) {
			Toast.makeText(this.context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
		} else {
			NfcAdapter na = NfcAdapter.getDefaultAdapter(this.context);

			if ((na != null) && na.isEnabled()) {
				// The intent targets the context's own class with SINGLE_TOP, so a tag goes to the
				// Activity already on top instead of stacking a new copy.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						this.context,
						0,
						new Intent(this.context, this.context.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				final IntentFilter[] intentFilters = {};
				if (na != null) {
					na.enableForegroundDispatch((Activity) this.context,
							pendingIntent, intentFilters, null);
					res = true;
				}
			} else {
				// Adapter missing or switched off: the user is prompted to turn NFC on and the
				// result stays false.
				Toast.makeText(this.context, "请打开NFC!", Toast.LENGTH_LONG).show();
			}
		}
		return res;
	}

	public final void DisableSystemNFCMessage() {
		// Skips the call when the adapter is absent or off, so this can be called without checking
		// state first.
		NfcAdapter na = NfcAdapter.getDefaultAdapter(this.context);
		if ((na != null) && na.isEnabled()) {
			na.disableForegroundDispatch((Activity) this.context);
		}
	}

	public final void readCardWithIntent(Intent intent) {
		cardSDK.registerNFCCard(intent);
	}

	public final void setServerAddress(String strValue) {
		cardSDK.setServerAddress(strValue);
	}

	public final void setServerPort(int nPort) {
		cardSDK.setServerPort(nPort);
	}

	public final int getServerPort() {
		return cardSDK.getServerPort();
	}

	public final String getServerAddress() {
		return cardSDK.getServerAddress();
	}

	public final boolean isNFC(Intent intent) {
		String action = intent.getAction();
		// True for any of the three NFC discovery actions; a null action matches none and gives
		// false.
		return (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
				|| (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
				|| (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action));
	}

	// Returns the card data, or the error code as text when reading fails
	public final String getCardInfo() {
		CardSDK.IDCardResult res = cardSDK.readCard_Sync();
		// On success the card data; otherwise only the Error's numeric code as text.
		return res.getError() == CardSDK.Error.success ? res.getResult() : String.valueOf(res.getError().getCode());
	}

	/**
	 * Reads only if registering the tag succeeds; null means registration failed, unlike the code
	 * string a failed read returns. Synchronized so register and read on this object do not
	 * interleave.
	 */
	public final synchronized
	String readCardWithIntent_Sync(Intent intent) {
		return cardSDK.registerNFCCard(intent) ? getCardInfo() : null;
	}

	/**
	 * Same register-then-read sequence for a Tag already taken from the intent.
	 */
	public final String readCardWithIntent_Sync(Tag mTag) {
		return cardSDK.registerNFCCard(mTag) ? getCardInfo() : null;
	}

	public final void setKey(String strkey) {
		cardSDK.setKey(strkey);
	}

	public final void OnDestroy() {
		cardSDK.unRegisterCard();
	}

}
