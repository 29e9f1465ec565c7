/*
 * Refreshes a DownloadMapActivity when DownloadManager reports a finished download: it finishes
 * the activity's downloads, reapplies its current state and redraws its views.
 */
package com.beldario.appid1900.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1900.activities.DownloadMapActivity;

public class UnzipReceiver extends BroadcastReceiver {

	Activity activity;
	static final String TAG = "UnzipReceiver";

	/**
	 * Built this way, the activity stays null, so onReceive does nothing for any intent.
	 */
	public UnzipReceiver() {

	}

	public UnzipReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d(TAG, "action = " + action);

		// Other actions are ignored.
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			if (activity instanceof DownloadMapActivity) {
				DownloadMapActivity myActivity = (DownloadMapActivity) activity;
				myActivity.finishDownloads();
				myActivity.applyState(myActivity.getCurrentState());
				myActivity.refreshViews();
			}
		}

	}

}
