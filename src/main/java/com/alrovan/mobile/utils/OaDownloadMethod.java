/*
 * Downloads a URL into a file on a background thread while a non-cancellable horizontal progress
 * dialog, scaled 0 to 100, shows on the UI thread. startDownlad builds the dialog through
 * runOnUiThread, then starts a worker that streams the HTTP body to disk and posts percentage
 * updates. On either outcome end() clears the flag and posts the dismissal before the matching
 * callback runs on the worker thread. All option fields must be set before starting.
 */
package com.alrovan.mobile.utils;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 在后台线程下载 urlbase 到 downloadDir/downloadFileName，并显示进度对话框 */
public class OaDownloadMethod
{

	OaDownloadMethodParamAndCallback option;
	ProgressDialog progressDialog;
	/**
	 * Volatile because the worker thread clears it while other threads may read it through
	 * isDownloading.
	 */
	volatile boolean downloading = false;

	public OaDownloadMethod(OaDownloadMethodParamAndCallback option)
	{
		this.option = option;
	}

	public boolean isDownloading()
	{
		return downloading;
	}

	public void startDownlad()
	{
		downloading = true;
		// Later progress and dismiss posts queue behind this one, so progressDialog is assigned
		// before they touch it.
		option.activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				progressDialog = new ProgressDialog(option.activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(option.dlg_progress_title);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				File file = new File(option.downloadDir, option.downloadFileName);
				try
				{
					download(file);
				}
				catch (Exception e)
				{
					// end() runs before either callback, so isDownloading already reports false
					// inside the callback.
					end();
					option.callback_onDownloadExption(e);
					return;
				}
				end();
				option.callback_onSuccessDownload(file);
			}
		}).start();
	}

	private void download(File file) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(option.urlbase).openConnection();
		try
		{
			// Any status other than 200, including redirects, becomes an IOException carrying the
			// code and URL.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + option.urlbase);
			// This is -1 when the server sends no length, and then the dialog is never advanced.
			long total = conn.getContentLengthLong();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					// Long arithmetic keeps done*100 from overflowing; for example 8192 of 20000
					// bytes gives 819200/20000 = 40.
					if (total > 0)
						setProgress((int) (done * 100 / total));
				}
			}
		}
		finally
		{
			conn.disconnect();
		}
	}

	private void setProgress(final int percent)
	{
		option.activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				progressDialog.setProgress(percent);
			}
		});
	}

	private void end()
	{
		downloading = false;
		option.activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				progressDialog.dismiss();
			}
		});
	}

}
