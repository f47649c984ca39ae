/*
 * Robolectric test of the WeChat entry activities. Before the Wechat Cordova plug-in has run,
 * WXEntryActivity answers a WeChat intent by starting the app's package in a new task. Once a page
 * has called the plug-in, WXPayEntryActivity starts nothing.
 */
package com.tortevan.zhangzubao.wxapi;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tortevan.cordova.util.CordovaPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xu.li.cordova.wechat.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private static Intent fromWeChat() {
		// The scheme is the same id that Wechat.getAppId is expected to return.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("wx0000000000000000://oauth?code=1&state=app"));
	}

	@Test
	public void entryActivitiesGoBackToTheAppUntilTheWechatPluginHasRunThenHandToTheSdk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WXEntryActivity.class, fromWeChat()).setup();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tortevan.zhangzubao", main.getPackage());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		CordovaPage page = new CordovaPage();
		// The plug-in call comes first; after it the test expects an API object and the app id,
		// and getAppId is given null.
		assertNotNull(page.exec("Wechat", "isWXAppInstalled"));
		assertNotNull(Wechat.getWxAPI(app));
		assertEquals("wx0000000000000000", Wechat.getAppId(null));

		Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat()).setup();
		// Once the plug-in has run, the entry activity starts no activity of its own.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
