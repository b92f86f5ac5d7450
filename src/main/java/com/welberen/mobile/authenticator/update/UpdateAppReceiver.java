/*
 * Broadcast receiver that installs the APK once DownloadManager announces that a download is
 * complete. It looks up the id stored in ApkDownloader.downloadId rather than any id in the
 * intent. A successful download starts the installer for ApkDownloader.filePath, and a failed one
 * is removed from DownloadManager.
 */
package com.welberen.mobile.authenticator.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 下载完成之后自动安装的广播
 */
public class UpdateAppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager.Query query=null;
		Cursor c = null;
		try {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				// Any completion broadcast triggers a status check of the last enqueued APK. A
				// negative id means nothing was enqueued in this process.
				if (ApkDownloader.downloadId >= 0) {
					long downloadApkId = ApkDownloader.downloadId;
					query = new DownloadManager.Query()
							.setFilterById(downloadApkId);
					DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					c = dm.query(query);
					// An empty cursor, such as for an entry that was already removed, does
					// nothing.
					if (c.moveToFirst()) {
						int status = c.getInt(c
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						switch (status) {
							case DownloadManager.STATUS_PAUSED:
							case DownloadManager.STATUS_PENDING:
							case DownloadManager.STATUS_RUNNING:
								// Downloads that are still in progress are left alone, and a later
								// broadcast handles them.
								break;
							case DownloadManager.STATUS_SUCCESSFUL:
								if(ApkDownloader.filePath!=null) {
									Intent intents = new Intent(Intent.ACTION_VIEW);
									// From API 24 a file Uri cannot be shared with another app, so
									// a FileProvider content Uri with a temporary read grant is
									// used instead.
									if (Build.VERSION.SDK_INT >= 24) { //android 7 以上
										Uri contentUri = FileProvider.getUriForFile(context, "com.mydomain.fileprovider", new File(ApkDownloader.filePath));
										intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intents.setDataAndType(contentUri, "application/vnd.android.package-archive");
									} else {
										intents.setDataAndType(Uri.parse("file://" + ApkDownloader.filePath), "application/vnd.android.package-archive");
									}
									intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// NEW_TASK is needed because a receiver's context is not an
									// Activity.
									context.startActivity(intents);
								}
								break;
							case DownloadManager.STATUS_FAILED:
								// Removing the failed entry also clears it from DownloadManager,
								// so it is not queried again.
								dm.remove(downloadApkId);
								break;
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The cursor is closed on every path, including after an exception.
			if(c != null){
				c.close();
			}
		}
	}


}
