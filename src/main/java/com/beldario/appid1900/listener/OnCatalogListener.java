package com.beldario.appid1900.listener;

import com.beldario.appid1900.callbacks.UiCallbacks;

/**
 * Host contract of CatalogFragment: the same as UiCallbacks.
 */
public interface OnCatalogListener extends UiCallbacks {
}
