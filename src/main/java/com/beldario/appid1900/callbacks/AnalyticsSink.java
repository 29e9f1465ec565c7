/*
 * Receives analytics events, as a category, action and label triple or one message.
 */
package com.beldario.appid1900.callbacks;

public interface AnalyticsSink {
    void sendEvent(String category, String action, String label);
    void sendFirebaseEvent(String msg);
}
