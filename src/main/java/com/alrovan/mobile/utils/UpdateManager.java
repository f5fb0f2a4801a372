/*
 * Compares a server-supplied version record with the installed version code and, when they differ,
 * shows an update dialog that downloads a package and passes it to the system to open.
 * checkUpdateInfo runs the comparison on a worker thread, and showNoticeDialog then switches to
 * the UI thread. Confirming the dialog calls doDownload, whose success callback calls openFile.
 * The dialog and the downloader are each built once and kept in fields, so later calls reuse them,
 * and isRunning reads both.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import io.github.pwlin.cordova.plugins.fileopener2.FileProvider;

import java.io.File;

import org.json.JSONObject;

public class UpdateManager
{

	OaDownloadMethod mDownloadMethod;
	JSONObject mJsonServerVersionInfo;
	Activity activity;
	AlertDialog noticeDialog = null;

	public Activity getActivity()
	{
		return activity;
	}

	public UpdateManager(Activity activity)
	{
		super();
		this.activity = activity;
	}

	public void onDestory()
	{
	}

	/**
	 * Reads "forceUpdate", "ver", "note" and "url". A missing or non-numeric "ver", or a missing
	 * "note" or "url", throws, and the exception is only printed. With isClose set, the activity
	 * is finished when the versions match or the user cancels.
	 */
	public void checkUpdateInfo(final JSONObject versionInfo, final boolean isClose)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{

				boolean forceUpdate = false;
				try
				{

					if (versionInfo.has("forceUpdate"))
					{
						forceUpdate = versionInfo.getBoolean("forceUpdate");

					}

					int currentVersionNo = getCurAppVersionNo(getActivity());

					mJsonServerVersionInfo = versionInfo;
					int serverVersionNo = Integer.parseInt(versionInfo.getString("ver"));
					if (serverVersionNo >= 0)
					{
						Log.d("shentag", "update:currentVersionNo:" + currentVersionNo + "  ,serverVersionNo:" + serverVersionNo);
						// -1 means the installed version could not be read, so no dialog is shown.
						if (currentVersionNo == -1)
						{
							return;
						}
						// Any difference counts, so a lower server version also prompts an update.
						if (serverVersionNo != currentVersionNo)
						{

							Log.d("shentag", "update:need update");
							String desc = mJsonServerVersionInfo.getString("note");
							if (TextUtils.isEmpty(desc))
								desc = "有新版本啦";
							showNoticeDialog(desc, mJsonServerVersionInfo.getString("url"), isClose, forceUpdate);
						}
						else
						{
							if (isClose)
								getActivity().finish();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public boolean isRunning()
	{
		return (noticeDialog != null && noticeDialog.isShowing()) || (mDownloadMethod != null && mDownloadMethod.isDownloading());
	}

	private void showNoticeDialog(final String updateMsg, final String url, final boolean isClose, final boolean forceUpdate)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The dialog is built only on the first call, so later calls re-show it with the
				// first call's message, url and buttons.
				if (noticeDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("软件更新");
					builder.setMessage(updateMsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							doDownload(url);
						}
					});
					if (!forceUpdate)
					{
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								if (isClose)
									getActivity().finish();
							}
						});
					}

					noticeDialog = builder.create();

				}

				noticeDialog.show();
			}
		});

	}

	/**
	 * 获取目前的版本号
	 */
	public static int getCurAppVersionNo(Context context)
	{
		// 当前版本的版本号
		int versionNo = -1;
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionNo = pi.versionCode;
			versionNo = removeVersionTwo(versionNo);
		}
		catch (Exception e)
		{
			Log.e("VersionInfo", "Exception", e);
		}
		return versionNo;
	}

	/**
	 * Drops one trailing digit 2 from the decimal form: 1232 becomes 123, and 1231 stays 1231. If
	 * the remainder cannot be parsed, the unchanged input is returned, so 2 stays 2.
	 */
	private static int removeVersionTwo(int version)
	{
		try
		{
			String str = version + "";
			if (str.endsWith("2"))
				str = str.substring(0, str.length() - 1);
			version = Integer.parseInt(str);
			return version;
		}
		catch (Exception e)
		{
			return version;
		}

	}

	public void doDownload(String url)
	{

		// The downloader is created once with the first url, and later calls restart it with those
		// same settings.
		if (mDownloadMethod == null)
		{
			OaDownloadMethodParamAndCallback option = new OaDownloadMethodParamAndCallback() {

				@Override
				public void callback_onDownloadExption(Exception e)
				{
					// The toast goes through runOnUiThread so it appears on the UI thread
					// whichever thread reports the failure.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							Toast.makeText(getActivity(), "下载新版本出错啦", Toast.LENGTH_SHORT).show();
						}
					});

				}

				@Override
				public void callback_onSuccessDownload(File downFile)
				{

					openFile(downFile, activity);

				}
			};

			// The package is saved as isj.apk under properisj/apk in the app's external files
			// directory. mkdirs creates any missing parent directories.
			File f = new File(getActivity().getExternalFilesDir(null) + "/properisj/apk");
			if (!f.exists())
				f.mkdirs();

			option.setActivity(getActivity());
			option.setDownloadDir(f.getAbsoluteFile());
			option.setDownloadFileName("isj.apk");

			option.setUrlbase(url);

			option.setDlg_progress_title("软件更新");
			mDownloadMethod = new OaDownloadMethod(option);

		}

		mDownloadMethod.startDownlad();

	}

	private void installApk(File apkfile)
	{

		if (!apkfile.exists())
		{
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		getActivity().startActivity(i);
	}

	public void openFile(File file, Context context)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// From Android 7.0 a file URI cannot be handed to another app, so a FileProvider content
		// URI is used and read permission is granted. Its authority, the package name plus
		// ".provider", must match a provider declared in the manifest.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{//判读版本是否在7.0以上
		
			Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",file); //在AndroidManifest中的android:authorities值
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uriForFile, context.getContentResolver().getType(uriForFile));
		}
		else{
			
			// 获取文件file的MIME类型
			String type = getMIMEType(file);
			// 设置intent的data和Type属性。
			intent.setDataAndType(Uri.fromFile(file), type);
			
		}
		// 跳转
		try
		{
			// If no app can handle the type, the exception is caught and a toast reports it.
			context.startActivity(intent);

		}
		catch (Exception e)
		{

			e.printStackTrace();
			Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
		}

	}

	/** 根据文件后缀名获得对应的MIME类型 */
	public static String getMIMEType(File file)
	{

		// lastIndexOf returns -1 when there is no dot, so the whole lowercased name becomes the
		// extension; "isj.apk" gives "apk". MimeTypeMap returns null for an unknown extension.
		String fName = file.getName();
		// 获取后缀名前的分隔符"."在fName中的位置。
		int dotIndex = fName.lastIndexOf(".");
		/* 获取文件的后缀名 */
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
		// 在MIME和文件类型的匹配表中找到对应的MIME类型。
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		return mime;
	}

	public static String getMIMEType(String filePath)
	{
		// The dot search runs over the whole path, so a dot only in a directory name yields the
		// text after that dot.
		int dotIndex = filePath.lastIndexOf(".");
		/* 获取文件的后缀名 */
		String end = filePath.substring(dotIndex + 1, filePath.length()).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		return mime;
	}

}
