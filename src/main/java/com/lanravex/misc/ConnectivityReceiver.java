package com.lanravex.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Rechecks the active network on each broadcast instead of reading the intent, and passes the
 * result to the listener.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

  ConnectivityListener listener;

  public ConnectivityReceiver(ConnectivityListener listener) {
    this.listener = listener;
  }

  @Override public void onReceive(Context context, Intent intent) {
    boolean connected = isConnected(context);
    listener.onConnectivityChanged(connected);
  }

  public interface ConnectivityListener {
    void onConnectivityChanged(boolean connected);
  }

  boolean isConnected(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // any failure while querying the network counts as disconnected
    try {
      NetworkInfo info = cm.getActiveNetworkInfo();
      return info != null && info.isConnected();
    } catch (Exception ignored) {
      return false;
    }
  }
}
