package com.beldario.appid1900.callbacks;

/**
 * Delivers a pair of string results in one callback.
 */
public interface ResultListener {
    void onResult(String value1, String value2);
}
