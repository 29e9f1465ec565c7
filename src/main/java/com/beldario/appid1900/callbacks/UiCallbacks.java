package com.beldario.appid1900.callbacks;

/**
 * UI hooks for dialogs, loading state, errors, permission prompts and messages.
 */
public interface UiCallbacks {
    void showDialog(String title, String message, String tag, boolean updating);
    void hideDialog();
    void onLoadStart();
    void onLoadEnd();
    void onError();
    void onPermission(boolean ask, String permission);
    void onMessage(String message);
    void onWarning(String message);
}
