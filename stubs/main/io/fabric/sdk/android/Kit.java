// Stand-in for Fabric's io.fabric.sdk.android.Kit (the real SDK reports to Fabric's servers).
package io.fabric.sdk.android;

/**
 * A component handed to {@link Fabric#with}.
 */
public abstract class Kit {
}
