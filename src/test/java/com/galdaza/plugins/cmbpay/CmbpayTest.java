/*
 * Drives the Cmbpay Cordova plugin through the app's real plugin manager. The tests catch the
 * CmbPayActivity start, run that activity, hand its result back to MainActivity and read what the
 * plugin sends to JavaScript. They read it from the web view engine's native-to-JS queue. Each
 * test uses callback id Cmbpay1.
 */
package com.galdaza.plugins.cmbpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrovan.soft.mobile.isj.dl.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmbpayTest {

	private MainActivity activity;
	private CordovaWebView webView;
	private NativeToJsMessageQueue messages;

	@Before
	public void startApp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first child of the content view is Cordova's engine view, which leads to its
		// CordovaWebView.
		webView = ((CordovaWebViewEngine.EngineView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getCordovaWebView();
		// Reflection reads the engine's private queue field, so renaming that field breaks every
		// test here.
		Field queue = SystemWebViewEngine.class.getDeclaredField("nativeToJsMessageQueue");
		queue.setAccessible(true);
		messages = (NativeToJsMessageQueue) queue.get(webView.getEngine());
		messages.setBridgeMode(0); // as the page's cordova.js does at start: it polls for messages
	}

	/**
	 * Returns the messages queued so far; for argument errors the result is already there, while a
	 * started payment yields its result only after receiveResult.
	 */
	private String pay(String args) {
		webView.getPluginManager().exec("Cmbpay", "payment", "Cmbpay1", args);
		return messages.popAndEncode(false);
	}

	@Test
	public void paymentPageReturnCodeReachesThePage() {
		pay("[{\"pay_info\":\"https://bank.test/pay?order=7\"}]");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CmbPayActivity.class.getName(), started.getComponent().getClassName());

		CmbPayActivity payActivity = Robolectric.buildActivity(CmbPayActivity.class, started).setup().get();
		WebView page = (WebView) ((ViewGroup) payActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://bank.test/pay?order=7", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// A returnCode URL must be consumed (true), finish the activity and set RESULT_OK.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://bank.test/done?returnCode=0"));
		assertTrue(payActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payActivity).getResultCode());

		// Delivers the result to MainActivity, whose Cordova base forwards it to the plugin that
		// started the activity.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(payActivity).getResultIntent());
		// Each queued message is prefixed with its length, hence endsWith. Next comes S or F for
		// success or failure, a keepCallback digit and the status (1 OK, 9 ERROR). Then follow the
		// callback id and s before a string payload.
		assertTrue(messages.popAndEncode(false).endsWith("S11 Cmbpay1 s{\"resultCode\":\"0\"}"));
	}

	@Test
	public void failedOrCancelledPaymentReachesThePage() {
		pay("[{\"pay_info\":\"https://bank.test/pay\"}]");
		// A returnCode other than 0 arrives as an error carrying that code, and a cancel arrives
		// as the word cancel.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("returnCode", "1"));
		assertTrue(messages.popAndEncode(false).endsWith("F09 Cmbpay1 s1"));
		pay("[{\"pay_info\":\"https://bank.test/pay\"}]");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(messages.popAndEncode(false).endsWith("F09 Cmbpay1 scancel"));
	}

	@Test
	public void postsFormBytesWhenTypeIsGiven() {
		// The plugin is expected to pass type through and send postData as UTF-8 bytes.
		pay("[{\"pay_info\":\"https://bank.test/pay\",\"type\":\"post\",\"postData\":\"a=1&b=2\"}]");
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("post", started.getStringExtra("type"));
		assertArrayEquals("a=1&b=2".getBytes(StandardCharsets.UTF_8), started.getByteArrayExtra("postData"));
	}

	@Test
	public void checkedErrorsReachThePage() {
		// Bad arguments are reported at once as ERROR results with keepCallback set; type post
		// without postData counts as bad.
		assertTrue(pay("[]").contains("F19 Cmbpay1 sargs is empty"));
		assertTrue(pay("[{\"pay_info\":\"\"}]").contains("F19 Cmbpay1 spay_info is empty"));
		assertTrue(pay("[{\"pay_info\":\"https://bank.test/pay\",\"type\":\"post\"}]").contains("F19 Cmbpay1 spost error"));
	}
}
