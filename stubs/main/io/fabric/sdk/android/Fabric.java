// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the real SDK reports to Fabric's servers).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts nothing and keeps nothing: it only logs the kits it is given.
 */
public class Fabric {

    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "kit " + kit.getClass().getName() + " not started (stand-in)");
        }
        return instance;
    }
}
