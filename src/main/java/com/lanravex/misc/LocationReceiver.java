/*
 * Each time it receives a broadcast, this receiver re-reads whether the network or GPS provider is
 * enabled and passes the result to the listener given at construction.
 */
package com.lanravex.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class LocationReceiver extends BroadcastReceiver {

  LocationStateListener listener;

  public LocationReceiver(LocationStateListener listener) {
    this.listener = listener;
  }

  @Override public void onReceive(Context context, Intent intent) {
    boolean enabled = isLocationEnabled(context);
    // Reports on every broadcast, even when the state has not changed; the listener must be
    // non-null.
    listener.onLocationStateChanged(enabled);
  }

  public interface LocationStateListener {
    void onLocationStateChanged(boolean enabled);
  }

  /**
   * True if either provider is on; any exception leaves the result false.
   */
  public static boolean isLocationEnabled(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean enabled = false;

    // any failure while querying the providers counts as disabled
    try {
      boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
      enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || gpsEnabled;
    } catch (Exception ignored) {
    }

    return enabled;
  }
}
