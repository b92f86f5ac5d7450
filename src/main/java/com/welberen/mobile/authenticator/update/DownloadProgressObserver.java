/*
 * Reports download progress as a percentage through a Handler. The observer is registered as a
 * content observer, and each change notification queries DownloadManager for one download id. It
 * then sends the computed percentage to the handler as the message's what code after a 100ms
 * delay. setQueryId retargets later queries to another download.
 */
package com.welberen.mobile.authenticator.update;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public class DownloadProgressObserver extends ContentObserver {
	
	private Handler handler;
	private DownloadManager.Query query;
	private DownloadManager downloadManager;
	private Context context;
	private Cursor cursor;	
	private int progress;
	
	@SuppressLint("NewApi")
	public DownloadProgressObserver(Handler handler,Context context,long downloadId) {
	    super(handler);
	    this.handler = handler;
	    this.context = context;
	    
	    downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
	    // The query is built once here and reused on every change until setQueryId replaces it.
	    query = new DownloadManager.Query().setFilterById(downloadId);
	}
	
	public void setQueryId(long downloadId){
		query = new DownloadManager.Query().setFilterById(downloadId);
	}

	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		try{
			cursor = downloadManager.query(query);
			cursor.moveToFirst();
			// Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes gives
			// 51200 / 2048 = 25. A total of zero throws ArithmeticException, which the empty catch
			// swallows, so no message is sent.
			progress = (int) ((cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100) / cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			// The percentage travels as the message's what code, so the handler must read it from
			// msg.what.
			handler.sendEmptyMessageDelayed(progress, 100);
		}catch(Exception e){
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

}
