package com.beldario.appid1900.callbacks;

/**
 * Reports a progress value and separate loading on/off changes.
 */
public interface ProgressListener {
    void onProgress(int progress);
    void onLoadingChanged(boolean loading);
}
