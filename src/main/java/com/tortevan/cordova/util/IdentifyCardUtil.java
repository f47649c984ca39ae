/*
 * Cordova plugin that reads an identity card through a Bluetooth reader and a card SDK, and
 * returns the parsed fields plus a Base64 PNG photo to JavaScript. execute stores the callback id,
 * checks the adapter, takes the device MAC from the first argument and configures the SDK with the
 * server address and port from ServerData before calling getMessage. getMessage runs registration
 * and a synchronous read on a worker thread, then hands the result to parseIdCardData on the UI
 * thread. Outcomes go back through createResultJsonAndSendCallback to the stored callback id. The
 * isReading flag refuses overlapping reads, and isFinish, set in onDestroy, stops onActivityResult
 * from relaunching the activity.
 */
package com.tortevan.cordova.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.ralvivan.readcard.openapi.CardSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyCardUtil extends CordovaPlugin {
    private static final String BLUE_ADDRESSKEY = "CN.COM.SENTER.BLUEADDRESS";
    public Activity activity;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Callback id from the latest getMessage call; createResultJsonAndSendCallback always sends to
     * this id, so a newer call redirects where later results go.
     */
    public String getMessageCallbackId;
    private CardSDK cardSDK;
    /**
     * True from the moment getMessage starts a worker until that worker's finally block clears it.
     */
    private boolean isReading;
    /**
     * Set only by onDestroy; once true, onActivityResult stops scheduling relaunches.
     */
    private boolean isFinish;
    /**
     * MAC taken from the first execute argument; getMessage refuses to read when it is empty.
     */
    private String mac;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept for toasts, posting work to the UI thread and relaunching the activity.
        this.activity = cordova.getActivity();
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return False if Bluetooth is unavailable or disabled, otherwise true.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Any other action falls through to return true without sending a result.
        if ("getMessage".equals(action)) {
            getMessageCallbackId = callbackContext.getCallbackId();
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(activity, "蓝牙尚未就绪，请检查！", Toast.LENGTH_LONG).show();
                // Returning false makes Cordova report an invalid action; no result is sent on the
                // stored callback id here.
                return false;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(activity, "请打开蓝牙！", Toast.LENGTH_LONG).show();
                return false;
            }
            mac = args.getString(0);//选中蓝牙设备的MAC地址
            // The SDK instance is fetched in Bluetooth mode and reconfigured on every getMessage
            // call.
            cardSDK = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
            cardSDK.setContext(cordova.getContext());
            cardSDK.setServerAddress(ServerData.getCurrentServerAddress(activity));
            // The stored port is a string; with no saved value ServerData gives "10002", parsed to
            // 10002, while a non-numeric saved value throws NumberFormatException here.
            cardSDK.setServerPort(Integer.parseInt(ServerData.getCurrentServerPort(activity)));
            getMessage();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the relaunch below, so each OK result schedules another launch
        // one second later until isFinish is set.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // A null intent reports a failure on the shared callback, and control still continues
            // to the relaunch check.
            if (data == null) {
                createResultJsonAndSendCallback(false, null, "注册失败！");
            }
            if (!isFinish) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sleeping on a background thread keeps the UI responsive during the
                        // delay.
                        SystemClock.sleep(1000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because onDestroy may run during the one-second
                                // wait.
                                if (!isFinish) {
                                    // Relaunches the current activity class with the selected MAC
                                    // as the "mac" extra.
                                    Intent intent = new Intent(cordova.getContext(), activity.getClass());
                                    intent.putExtra("mac", mac);
                                    activity.startActivityForResult(intent, 2);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Checks run in order busy, MAC, network, and the first one that fails wins; for example an
     * empty MAC with no network reports the device-selection message. When busy, only a toast is
     * shown and no callback is sent.
     */
    public void getMessage() {
        if (isReading) {
            Toast.makeText(activity, "正在读卡中！", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(mac)) {
            Toast.makeText(activity, "请选择蓝牙设备！", Toast.LENGTH_LONG).show();
            createResultJsonAndSendCallback(false, null, "请选择蓝牙设备！");
        } else if (!NetUtil.isNetworkAvailable(cordova.getContext())) {
            Toast.makeText(activity, "请检查网络！", Toast.LENGTH_LONG).show();
            createResultJsonAndSendCallback(false, null, "请检查网络！");
        } else {
            // Set before the worker starts, so a second call made meanwhile is refused.
            isReading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If registration returns false, nothing is sent to JavaScript, though the
                        // flag is still cleared.
                        if (cardSDK.registerBTCard(mac)) {
                            Log.e("BTActivity", "本地Ip->" + NetUtil.getLocalIpV4Address(cordova.getContext()));
                            // Blocks the worker thread until the SDK returns; the result is final
                            // so the UI runnable can capture it.
                            final CardSDK.IDCardResult result = cardSDK.readCard_Sync();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Parsing runs on the UI thread because parseIdCardData can
                                    // show toasts.
                                    JSONObject resultObj = parseIdCardData(result);
                                    if (resultObj != null) {
                                        createResultJsonAndSendCallback(true, resultObj, "读卡成功！");
                                    } else {
                                        createResultJsonAndSendCallback(false, null, "读卡失败！");
                                    }
                                }
                            });
                        }
                        // This pause keeps isReading true a little longer, so calls arriving just
                        // after a read are still refused.
                        SystemClock.sleep(300);
                    } finally {
                        // Cleared in finally so an exception from the SDK does not leave reads
                        // blocked for good.
                        isReading = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Returns null after a toast when there is no result or the SDK reports an error, and null
     * when the result lacks a field that is read here. "I", "" and "J" select extra fields; any
     * other type gets only the common fields. At most 20480 avatar entries fit the buffer.
     */
    private JSONObject parseIdCardData(CardSDK.IDCardResult result) {
        JSONObject returnObj = new JSONObject();
        try {
            if (result == null) {
                Toast.makeText(activity, "无返回结果！", Toast.LENGTH_LONG).show();
                return null;
            } else if (result.getError() == CardSDK.Error.success) {
                InputStream input = null;
                // Bytes past the avatar length stay zero, and decodeByteArray is given the whole
                // buffer.
                byte[] jpegImageData = new byte[20480];
                try {
                    JSONObject jsonObj = new JSONObject(result.getResult());
                    String type = jsonObj.getString("type");
                    // Keys are renamed for JavaScript, for example "ethnicity" becomes "Nation"
                    // and "gender" becomes "Sex".
                    if (type.equals("I")) {
                        returnObj.put("Name", jsonObj.getString("name"));
                        returnObj.put("enname", jsonObj.getString("enname"));
                        returnObj.put("Nation", jsonObj.getString("ethnicity"));
                    } else if (type.equals("")) {
                        returnObj.put("Name", jsonObj.getString("name"));
                        returnObj.put("Nation", jsonObj.getString("ethnicity"));
                        returnObj.put("Address", jsonObj.getString("address"));
                    } else if (type.equals("J")) {
                        returnObj.put("Name", jsonObj.getString("name"));
                        returnObj.put("Nation", jsonObj.getString("ethnicity"));
                        returnObj.put("Address", jsonObj.getString("address"));
                        returnObj.put("Passnumber", jsonObj.getString("passnumber"));
                        returnObj.put("Numberofissue", jsonObj.getString("numberofissue"));
                    }
                    returnObj.put("Sex", jsonObj.getString("gender"));
                    returnObj.put("Born", jsonObj.getString("birth"));
                    returnObj.put("Period", jsonObj.getString("period"));
                    returnObj.put("Authority", jsonObj.getString("authority"));
                    returnObj.put("CardNo", jsonObj.getString("cardNo"));

                    JSONArray avatarArray = jsonObj.getJSONArray("avatar");
                    int len = avatarArray.length();
                    for (int j = 0; j < len; j++) {
                        // Each int is narrowed to a byte, so 255 becomes -1 with the same bit
                        // pattern the decoder expects.
                        jpegImageData[j] = (byte) avatarArray.getInt(j);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    Bitmap bm = BitmapFactory.decodeByteArray(jpegImageData, 0, jpegImageData.length);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Android ignores the quality value for PNG, since that format is lossless.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    // Base64.DEFAULT inserts line breaks into the output, so the photo string
                    // contains newlines.
                    byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
                    String base64Images = new String(encode);
                    returnObj.put("photo", base64Images);
                } finally {
                    if (null != input) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return returnObj;
            } else {
                // The toast shows the SDK's error message; the caller then reports the generic
                // read-failure message.
                Toast.makeText(activity, result.getError().getMsg(), Toast.LENGTH_LONG).show();
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after the outer catch, returning whatever fields were added before the
        // exception.
        return returnObj;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Read by onActivityResult's relaunch loop, both before and after its one-second wait.
        isFinish = true;
    }


    /*
   * 回调
   * */
    private void createResultJsonAndSendCallback(Boolean status, JSONObject data, String msg) {
        // Builds {status, data, message}; org.json removes the key when put gets a null value, so
        // failure results carry no "data" field.
        JSONObject jsonResult = new JSONObject();
        PluginResult.Status pStatus;
        if (status) {
            pStatus = PluginResult.Status.OK;

        } else {
            pStatus = PluginResult.Status.ERROR;
        }
        try {
            jsonResult.put("status", status);
            jsonResult.put("data", data);
            jsonResult.put("message", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PluginResult pluginResult = new PluginResult(pStatus, jsonResult);
        // Keeping the callback lets later reads keep delivering results to the same JavaScript
        // callback.
        pluginResult.setKeepCallback(true);

        webView.sendPluginResult(pluginResult, getMessageCallbackId);
    }
}
