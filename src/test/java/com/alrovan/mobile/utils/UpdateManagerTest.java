/*
 * Robolectric tests for UpdateManager that feed version JSON to checkUpdateInfo and inspect the
 * dialogs, finishing and toasts that follow. A local HttpServer serves a small APK, so the
 * download, the saved file and the install intent are checked end to end. waitFor idles the main
 * looper while polling, which lets posts from background threads run. The tests expect ver 10000
 * to count as the installed version, while 10001 and 9999 both prompt.
 */
package com.alrovan.mobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alrovan.soft.mobile.isj.dl.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest
{

	/**
	 * Body served for /isj.apk, and later compared byte for byte with the saved file.
	 */
	private static final byte[] APK = "new version".getBytes();

	private MainActivity activity;
	private UpdateManager updateManager;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		updateManager = new UpdateManager(activity);
		// Port 0 lets the system pick a free port, and url() reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is handled, so any other path such as /missing.apk gets the server's 404.
		server.createContext("/isj.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so posted
	 * UI work runs; the final assert fails the test on timeout.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private AlertDialog check(String versionInfo, boolean isClose) throws Exception
	{
		updateManager.checkUpdateInfo(new JSONObject(versionInfo), isClose);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void newVersionAsksTheUser() throws Exception
	{
		// With isClose true, the negative button is expected to stop the manager and finish the
		// activity.
		AlertDialog dialog = check("{\"ver\":\"10001\",\"note\":\"修复问题\",\"url\":\"u\"}", true);
		assertEquals("软件更新", shadowOf(dialog).getTitle());
		assertEquals("修复问题", shadowOf(dialog).getMessage());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertTrue(updateManager.isRunning());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(updateManager.isRunning());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateHasNoCancelAndEmptyNoteGetsDefault() throws Exception
	{
		// An empty note is expected to fall back to a default message, and forceUpdate hides the
		// negative button.
		AlertDialog dialog = check("{\"ver\":\"9999\",\"note\":\"\",\"url\":\"u\",\"forceUpdate\":true}", false);
		assertEquals("有新版本啦", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void sameVersionClosesWhenAsked() throws Exception
	{
		updateManager.checkUpdateInfo(new JSONObject("{\"ver\":\"10000\",\"note\":\"\",\"url\":\"u\"}"), true);
		waitFor(() -> activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void confirmDownloadsAndOpensTheApk() throws Exception
	{
		AlertDialog dialog = check("{\"ver\":\"10001\",\"note\":\"\",\"url\":\"" + url("/isj.apk") + "\"}", false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(updateManager.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is an AlertDialog subclass, so it becomes the latest alert dialog
		// once the looper idles.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(progress).getTitle());
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertFalse(updateManager.isRunning());
		assertFalse(progress.isShowing());

		File apk = new File(activity.getExternalFilesDir(null), "properisj/apk/isj.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The URI uses the package name plus ".provider" as authority and the external_files path
		// root.
		assertEquals("content://com.alrovan.soft.mobile.isj.dl.provider/external_files/properisj/apk/isj.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Makes startActivity throw when nothing resolves the intent, so openFile is expected to
		// show a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true); // no app here opens it
		updateManager.openFile(apk, activity);
		assertEquals("没有找到打开此类文件的程序", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadShowsToast() throws Exception
	{
		// The 404 reply must end as an error toast with the running flag cleared.
		updateManager.doDownload(url("/missing.apk"));
		waitFor(() -> "下载新版本出错啦".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(updateManager.isRunning());
	}

	@Test
	public void mimeTypeFollowsTheExtension()
	{
		// Both the File and String overloads are covered, and the extension match ignores case, so
		// ".PDF" still maps.
		assertEquals("application/vnd.android.package-archive", UpdateManager.getMIMEType(new File("/sdcard/isj.apk")));
		assertEquals("application/pdf", UpdateManager.getMIMEType("/sdcard/Doc.PDF"));
	}

}
