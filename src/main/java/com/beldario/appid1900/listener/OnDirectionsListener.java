package com.beldario.appid1900.listener;

import com.beldario.appid1900.callbacks.MapCallbacks;

/**
 * Host contract of GetDirectionFragment: the same as MapCallbacks.
 */
public interface OnDirectionsListener extends MapCallbacks {
}
