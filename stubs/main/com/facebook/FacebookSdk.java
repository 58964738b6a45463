// Stand-in for Facebook's com.facebook.FacebookSdk (the real SDK talks to its maker's servers).
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Nothing to set up: the stand-in dialogs only hand pages to the device.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "initialized (stand-in)");
    }
}
