package io.fabric.sdk.android;

/**
 * Stand-in for Fabric: a kit that Fabric.with starts (the real SDK can't run here).
 */
public abstract class Kit {
}
