package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics: the crash-report kit; no reports are sent (the real SDK can't run
 * here).
 */
public class Crashlytics extends Kit {
}
