/*
 * Resolves the server address and port from saved preferences, where a stored selection index
 * picks numbered entries and missing values fall back to fixed defaults.
 */
package com.tortevan.cordova.util;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.ralvivan.helper.ShareReferenceSaver;

public class ServerData {
    public static String getCurrentServerAddress(Activity activity) {
        String index = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.SelIndex");
        if (TextUtils.isEmpty(index)) {
            index = "0";
        }
        // The key suffix is the index plus one, so a missing index reads SERVER_KEY1 and a stored
        // "2" reads SERVER_KEY3; a non-numeric index throws NumberFormatException.
        String ip = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.SERVER_KEY" + (Integer.parseInt(index) + 1));
        if (TextUtils.isEmpty(ip)) {
            ip = "senter-online.cn";
        }
        return ip;
    }

    public static String getCurrentServerPort(Activity activity) {
        String index = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.SelIndex");
        if (TextUtils.isEmpty(index)) {
            index = "0";
        }
        // Uses the same index scheme as the address and returns the port as a string that the
        // plugin parses.
        String port = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.PORT_KEY" + (Integer.parseInt(index) + 1));
        if (TextUtils.isEmpty(port)) {
            port = "10002";
        }
        return port;
    }
}
