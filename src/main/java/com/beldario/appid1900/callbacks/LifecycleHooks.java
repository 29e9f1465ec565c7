/*
 * Declares three no-argument callbacks: attach, detach and reset.
 */
package com.beldario.appid1900.callbacks;

public interface LifecycleHooks {
    void onAttach();

    void onDetach();

    void onReset();
}
