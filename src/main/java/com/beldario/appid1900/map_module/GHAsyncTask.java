/*
 * Runs saveDoInBackground in the background and catches anything it throws, returning null
 * instead. A subclass's onPostExecute can then call hasError to tell a failure from a plain null
 * result.
 */
package com.beldario.appid1900.map_module;

import android.os.AsyncTask;

/**
 * AsyncTask whose background work may throw: the error is kept for onPostExecute to check.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private Throwable error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        if (hasError()) {
            return error.getMessage();
        }
        // Also returned when no error is held; a held error with no message gives null.
        return "No Error";
    }
}
