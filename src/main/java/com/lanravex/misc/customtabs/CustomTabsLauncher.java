/*
 * Opens URLs in a Custom Tabs browser when one is installed, and otherwise hands them to a
 * fallback. The static openUrl resolves the browser package on every call. The instance methods
 * manage an optional service binding: connect binds, and on connection warms up the browser and
 * opens a session; getSession creates or drops that session to match the client; disconnect
 * unbinds and resets all three fields. connect and disconnect should be called with the same
 * activity.
 */
package com.lanravex.misc.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.lanravex.R;

public class CustomTabsLauncher {
  private CustomTabsClient serviceClient;

  public interface CustomTabsFallback {
    void openFallback(Activity activity, Uri url, String title);
  }

  public interface CustomTabsConnectionListener {
    void onConnected();
    void onDisconnected();
  }

  /**
   * When no browser package is found and fallback is null, nothing happens.
   */
  public static void openUrl(Activity activity, Uri url, String title, CustomTabsFallback fallback) {
    String packageName = CustomTabsHelper.findPackageName(activity);

    if (packageName == null) {
      if (fallback != null) {
        fallback.openFallback(activity, url, title);
      }
    } else {
      CustomTabsIntent customTabsIntent = createBuilder(activity).build();
      // Setting the package targets the found browser directly instead of letting the system
      // choose.
      customTabsIntent.intent.setPackage(packageName);
      customTabsIntent.launchUrl(activity, url);
    }
  }

  static CustomTabsIntent.Builder createBuilder(Activity activity) {
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    // The page slides in from the right on open and back out to the right on exit.
    builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
    builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    return builder;
  }

  private CustomTabsServiceConnection connection;
  private CustomTabsConnectionListener listener;

  private CustomTabsSession session;

  /**
   * Does nothing when not connected; clearing connection lets a later connect bind again.
   */
  public void disconnect(Activity activity) {
    if (connection != null) {
      activity.unbindService(connection);
      connection = null;
      this.serviceClient = null;
      this.session = null;
    }
  }

  /**
   * Returns null while no client is bound; otherwise one session per client is created and reused.
   */
  public CustomTabsSession getSession() {
    if (serviceClient == null) {
      session = null;
    } else if (session == null) {
      session = serviceClient.newSession(null);
    }
    return session;
  }

  public void connect(Activity activity) {
    // connection is kept until disconnect, so this skips binding again while a binding is up or
    // still pending.
    if (connection != null) return;
    String packageName = CustomTabsHelper.findPackageName(activity);
    if (packageName != null) {
      connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
          serviceClient = client;
          // Flags 0 requests a plain warmup of the browser process.
          serviceClient.warmup(0L);
          if (listener != null) {
            listener.onConnected();
          }

          // Creates the session eagerly, so later getSession calls return it at once.
          getSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // session is left set here, but the next getSession call drops it because serviceClient
          // is null.
          serviceClient = null;
          if (listener != null) {
            listener.onDisconnected();
          }
        }
      };

      // If no package was found, connection stays null, so a later connect tries again.
      CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }
  }
}
