package com.tortevan.cordova.util;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * A page in Cordova's host that calls plug-ins as cordova.js does: through the prompt bridge,
 * with results coming back as JavaScript that the eval bridge mode runs in the WebView.
 */
public final class CordovaPage {
	private static final String ORIGIN = "file:///android_asset/www/index.html";
	public final CordovaActivity activity;
	private final WebView webView;
	private final WebChromeClient chrome;
	private final String secret;
	private int calls;

	public CordovaPage() {
		activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
		activity.loadUrl(ORIGIN);
		webView = (WebView) activity.findViewById(100);
		chrome = shadowOf(webView).getWebChromeClient();
		secret = prompt("", "gap_init:3");
	}

	private String prompt(String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
			}
		});
		chrome.onJsPrompt(webView, ORIGIN, message, defaultValue, result);
		return result.getStringResult();
	}

	/**
	 * Calls the plug-in's action and returns its answer: what the bridge hands back at once, else
	 * the JavaScript that the WebView runs within ten seconds, else null.
	 */
	public String exec(String service, String action, Object... args) throws Exception {
		String callbackId = service + (++calls);
		JSONArray call = new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(callbackId).put(true);
		String now = prompt(new JSONArray(args).toString(), "gap:" + call);
		if (now != null && !now.isEmpty()) {
			return now;
		}
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String js = shadowOf(webView).getLastEvaluatedJavascript();
			if (js != null && js.contains("'" + callbackId + "'")) {
				return js;
			}
			Thread.sleep(50);
		}
		return null;
	}
}
