// Stand-in for Facebook's com.facebook.appevents.AppEventsLogger (the real one sends app events to its maker's servers).
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/**
 * Logs the activation and sends nothing.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "app activated (stand-in): " + application.getPackageName());
    }
}
