package com.beldario.appid1900.callbacks;

/**
 * Host contract of the toolbar search bar: its opening, closing and clearing.
 */
public interface SettingsCallbacks {
    void onSearchClosed();

    void setSearchVisible(boolean show);

    void onSearchOpened();

    void onSearchCleared();

    void showSearchProgress(boolean show);

    void sendSearchEvent(String label);

    void hideKeyboard();
}
