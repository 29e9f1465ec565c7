/*
 * Declares what a web-page host offers: building request URLs, opening pages and links, toasts and
 * loading indicators, connectivity and token lookup, stored values, script injection, navigation
 * and event reporting.
 */
package com.beldario.appid1900.callbacks;

public interface WebBridge {
    /**
     * All five URL parts, including width and rows, are passed as strings.
     */
    String buildUrl(String path, String search, String active, String width, String rows);

    void openPage(String url, String type, String page, boolean toBottom);

    void showToast(boolean alert, String text);

    void showLoading();

    void hideLoading();

    boolean isConnected();

    String getToken();

    void clearCache();

    void reload();

    void goBack();

    void notifyUser(boolean toast, String text);

    void onProgressChanged(int progress);

    void loadScript(String js);

    void finishPage();

    void openLink(String url);

    void saveValue(String value);

    void removeValue(String key);

    void sendEvent(String state, String code, String message);
}
