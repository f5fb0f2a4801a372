/*
 * Holds the inputs OaDownloadMethod reads directly from these package-private fields: the activity
 * used for UI posts, the target directory and file name, the URL and the dialog title. A subclass
 * supplies the two callbacks, which both run on the download thread.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;

import java.io.File;

/** 下载参数及回调，回调在下载线程中执行 */
public abstract class OaDownloadMethodParamAndCallback
{

	Activity activity;
	File downloadDir;
	String downloadFileName;
	String urlbase;
	String dlg_progress_title;

	/**
	 * Receives an IOException for a non-200 reply or an I/O failure, or any other exception thrown
	 * while downloading.
	 */
	public abstract void callback_onDownloadExption(Exception e);

	public abstract void callback_onSuccessDownload(File downFile);

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setDownloadDir(File downloadDir)
	{
		this.downloadDir = downloadDir;
	}

	public void setDownloadFileName(String downloadFileName)
	{
		this.downloadFileName = downloadFileName;
	}

	public void setUrlbase(String urlbase)
	{
		this.urlbase = urlbase;
	}

	public void setDlg_progress_title(String dlg_progress_title)
	{
		this.dlg_progress_title = dlg_progress_title;
	}

}
