package com.beldario.appid1900.callbacks;

/**
 * Confirm/cancel outcomes of a dialog plus a message display hook.
 */
public interface DialogHandler {

    void onConfirm();

    void onCancel();

    void showMessage(String message);
}
