// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Play services count as available when their package is installed on the device.
 */
public class GoogleApiAvailability {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    // the real ConnectionResult.SUCCESS and ConnectionResult.SERVICE_MISSING
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * 0 when com.google.android.gms is installed, else 1.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
