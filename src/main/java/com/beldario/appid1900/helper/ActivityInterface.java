/*
 * Two callbacks an activity exposes: fetching JSON data and resuming.
 */
package com.beldario.appid1900.helper;

public interface ActivityInterface {
    void downloadJSON();
    void onResume();
}
