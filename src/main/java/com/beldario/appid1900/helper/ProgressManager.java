/*
 * Tracks a DownloadManager download whose id is stored in preferences under a key chosen by object
 * type, and shows its percent in a button, a progress bar and a text view. startProgress sets the
 * downloading flag and starts a thread that polls once a second. The loop ends when stopProgress
 * clears the flag, when the status is finished or failed, or when the download row is gone.
 * isDownloading answers a one-off question using the same stored id.
 */
package com.beldario.appid1900.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.menu.DownloadButton;

public class ProgressManager {
	/**
	 * Public and written from both the UI and the polling thread; volatile, so the polling thread
	 * sees a stop at once.
	 */
	public volatile boolean downloading = false;
	final String LOG_TAG = "ShowProgress";
	
	DownloadManager dm;
	Activity activity;
	MyPreferencesManager myPreferencesManager;
	
	public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
		this.activity = activity;
		dm = (DownloadManager) this.activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		this.myPreferencesManager = myPreferencesManager;
	}
	
	public void stopProgress() {
		downloading = false;
	}
	
	/**
	 * Gives true only when a row for the stored id exists and its status is RUNNING; pending,
	 * paused, finished and missing rows all give false.
	 */
	public boolean isDownloading(int objectType){
	      DownloadManager.Query query = new DownloadManager.Query();
	      long enqueue = getEnqueue(objectType);
	      Log.d(LOG_TAG, "enqueue = "  + enqueue);
	      query.setFilterById(enqueue);
	      Cursor c = dm.query(query);
	     
	      if (c.moveToFirst()) {
	        int status = c.getInt(c
	          .getColumnIndex(DownloadManager.COLUMN_STATUS));
	        if (status == DownloadManager.STATUS_RUNNING) {
	        	c.close();
	        	return true;
	        }
	      }
	      c.close();
	      return false;
	}

	public void startProgress(final ProgressBar progressBar,
			final TextView textProgress, final DownloadButton button, final int objectType) {
		downloading = true;
		// Each call starts a new thread, so two calls run two pollers on the same shared flag
		// until it is cleared.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (downloading) {
					SystemClock.sleep(1000);
					Cursor cursor = null;

					DownloadManager.Query query = new DownloadManager.Query();
					// The id is read again on every pass, so a new download saved under the same
					// key is followed without a restart.
					long enqueue = getEnqueue(objectType);
					Log.d(LOG_TAG, "enqueue = "  + enqueue);
					query.setFilterById(enqueue);
					cursor = dm.query(query);
					 

				
					if (cursor != null && cursor.moveToFirst()) {
						final long bytes_downloaded = cursor.getLong(cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						final long bytes_total = cursor.getLong(cursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						// A finished or failed download ends polling; a paused one may resume.
						int status = cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						}
						// The close is needed here because continue skips the close at the end of
						// the loop; a flag cleared just above still stops the loop at the next
						// check.
						if (bytes_total == 0) {
							cursor.close();
							continue;
						}
						// Long byte counts, so bytes times 100 cannot overflow; 5,000,000 of
						// 20,000,000 gives 25.
						final int dl_progress = (int) (bytes_downloaded
								* 100 / bytes_total);

						// Views may only be touched on the UI thread, so the update is posted
						// there.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (button != null) {
									// When the downloaded count equals the total, no view is
									// updated, so each view keeps its last partial percent.
									if (bytes_downloaded != bytes_total) {
										button.setType("cancel",
												dl_progress, false, false);
									}
								}
								if (progressBar != null) {
									if (bytes_downloaded != bytes_total) {
										progressBar.setProgress(dl_progress);
									}
								}
								if (textProgress != null) {
									if (bytes_downloaded != bytes_total) {
										textProgress.setText(dl_progress + "%");
									}
								}

							}
						});
					} else {
						// A missing row for the id, for example a removed download, also ends
						// polling.
						downloading = false;
					}
					if (cursor != null)
						cursor.close();

				}
			}
		}).start();
	}
	
	/**
	 * Vector and raster map types each have their own stored key; every other type uses the db
	 * key.
	 */
	private long getEnqueue(int objectType){
		long enqueue;
		if (objectType == DownloadHelper.VECTOR_MAP){
			enqueue = myPreferencesManager
					.loadLongPreferences("download_helper_enqueue_vector");
		}else if (objectType == DownloadHelper.RASTER_MAP){
			enqueue = myPreferencesManager
					.loadLongPreferences("download_helper_enqueue_raster");
		}else {
			enqueue = myPreferencesManager
					.loadLongPreferences("download_helper_enqueue_db");
		}
		return enqueue;
	}
}
