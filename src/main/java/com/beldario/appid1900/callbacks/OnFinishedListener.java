/*
 * Single-method callback signalling that an operation has finished, with no result.
 */
package com.beldario.appid1900.callbacks;

public interface OnFinishedListener {
    void onFinished();
}
