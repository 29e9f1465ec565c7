package com.beldario.appid1900.helper;

import android.os.AsyncTask;

/**
 * An AsyncTask whose work may throw: performTask runs in the background, then onFinish gets its
 * result on the UI thread, or onCatch gets what it threw. Progress is published as Integer.
 */
public abstract class SaneAsyncTask<T> extends AsyncTask<Void, Integer, T> {

    /**
     * Written on the background thread and read in onPostExecute. Null means performTask returned,
     * even if its result was null.
     */
    private Throwable thrown;

    public abstract T performTask() throws Throwable;

    public void onCatch(Throwable thr) {
    }

    public void onFinish(T result) {
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            return performTask();
        } catch (Throwable thr) {
            thrown = thr;
            // This null result is not used, because onPostExecute sees thrown first.
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (thrown != null) {
            onCatch(thrown);
        } else {
            onFinish(result);
        }
    }
}
