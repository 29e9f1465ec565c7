/*
 * Copies a database file and then each entry of a map folder into a destination as a background
 * task, publishing progress in equal integer steps toward 100. When the destination lies under
 * external storage, the database goes to the default database folder instead, unless it is already
 * there; otherwise it goes beside the maps. The boolean result reaches subclasses through onEnd,
 * called from onFinish.
 */
package com.beldario.appid1900.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class CopyFolderTask extends SaneAsyncTask<Boolean> {
    private File mapSource, dbSource, destination, defDbPath;
    private static String TAG = "CopyFolderTask";

    public CopyFolderTask(File mapSource, File dbSource, File destination, File defDbPath){
        this.mapSource = mapSource;
        this.dbSource = dbSource;
        this.destination = destination;
        this.defDbPath = defDbPath;
    }

    @Override
    public Boolean performTask() throws Throwable {
        Log.d(TAG, "performTask");
        // mapSource must be a listable directory, since the length of the returned array is read
        // without a check.
        File[] files = mapSource.listFiles();
        int filesArrayLength = files.length;

        int barLimit = 100;
        // The database copy counts as one extra step; with 4 map entries, 100 / 5 = 20, so
        // progress goes 20, 40, 60, 80, 100, while with 6 entries 100 / 7 = 14 and the last value
        // is 98.
        int oneFileProgress = barLimit / (filesArrayLength + 1);

        if(destination.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Log.d(TAG, "Need def db");
            // Skips the copy when the database already lies in the default folder, so the file is
            // not copied onto itself.
            if(!dbSource.getParentFile().getAbsolutePath().equals(defDbPath.getAbsolutePath())){
                Log.d(TAG, "defDbPath: " + defDbPath);
                FileUtils.copyFileToDirectory(dbSource, defDbPath);
            }else {
                Log.d(TAG, "Ooops. Path is same.");
            }
        }else {
            FileUtils.copyFileToDirectory(dbSource, destination);
        }

        publishProgress(oneFileProgress);
        // The first map entry reports two steps because the first step was already used by the
        // database copy.
        int newProgress = oneFileProgress + oneFileProgress;
        for (File file : files) {
            Log.d(TAG, "File: " + file.getAbsolutePath());
            if(file.isDirectory()) {
                FileUtils.copyDirectory(file, new File(destination, file.getName()));
            } else {
                FileUtils.copyFileToDirectory(file, destination);
            }
            Log.d(TAG, "Progress: " + newProgress);
            publishProgress(newProgress);
            newProgress += oneFileProgress;
        }

        return true;
    }

    @Override
    public void onCatch(Throwable thr) {
        Log.d(TAG, "onCatch: " + thr.getLocalizedMessage());
    }

    @Override
    public void onFinish(Boolean result) {
        super.onFinish(result);
        onEnd(result);
    }

    public abstract void onEnd(boolean result);
}
