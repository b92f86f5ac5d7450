/*
 * Enqueues an APK download with the system DownloadManager into the root of external storage, and
 * can cancel such a download or open an installer for a file path. The static downloadId and
 * filePath fields hold the most recent enqueued download. UpdateAppReceiver reads both of them
 * when the system reports a completed download.
 */
package com.welberen.mobile.authenticator.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 下载并安装apk
 */
public class ApkDownloader {
	
	private static final String logTag = ApkDownloader.class.getSimpleName();
	
	/**
	 * Stays -1 until a download is enqueued. UpdateAppReceiver treats negative values as no
	 * download.
	 */
	public static long downloadId = -1L;
	/**
	 * Absolute path of the last APK target, reused later to build the install Uri.
	 */
	public static String filePath;

	/**
	 * 取消下载
	 * @param context
	 * @param downloadId
	 */
	public static void cancelDownload(Context context,long downloadId){
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(downloadId);
		//不仅会把文件从Download中删除，文件也会被删除掉。
	}


	/**
	 * Launches the system package installer for a plain file Uri. NEW_TASK is required because the
	 * context may not be an Activity.
	 */
	public static void installApk(Context context,String local) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(local)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 下载apk
	 *
	 * @param context
	 * @param apkUrl 下载地址
	 * @param fileName 保存的文件名
	 * @param description 下载任务的标题
	 */
	public static void downloadApk(Context context, String apkUrl, String fileName, String description) {

		// A null or empty URL enqueues nothing and leaves downloadId and filePath unchanged.
		if (TextUtils.isEmpty(apkUrl)) {
			return;
		}

		try {
			Uri uri = Uri.parse(apkUrl);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request req = new DownloadManager.Request(uri);
			req.setVisibleInDownloadsUi(true);
			// No notification is shown, but the task is still listed in the system Downloads app.
			req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			req.setTitle(description);
			// sdCard存在的情况下
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
				// 删除已存在的旧文件
				deleteFile(filePath);
				req.setDestinationUri(Uri.parse("file://" + filePath));
				downloadId = dm.enqueue(req);
			} else {
				// Without mounted external storage nothing is enqueued, so downloadId keeps its
				// previous value.
				Log.i(logTag, "没有SD卡");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 删除文件下载
	 */
	private static boolean deleteFile(String filepath) {
		File file = new File(filepath);
		return file.delete();
	}

}
