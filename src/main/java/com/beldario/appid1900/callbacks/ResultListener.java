/*
 * Single-method callback handing back a result as a name and id pair.
 */
package com.beldario.appid1900.callbacks;

public interface ResultListener {
    void onResult(String name, String id);
}
