// Stand-in for Facebook's com.facebook.share.internal.LikeDialog (the real one likes through its maker's app or servers).
package com.facebook.share.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Shows the page to like by handing its URL to the device as a VIEW intent.
 */
public class LikeDialog {

    private final Activity activity;

    public LikeDialog(Activity activity) {
        this.activity = activity;
    }

    // there is no native Like dialog here
    public static boolean canShowNativeDialog() {
        return false;
    }

    // the VIEW intent plays the web fallback
    public static boolean canShowWebFallback() {
        return true;
    }

    public void show(LikeContent content) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getObjectId())));
        } catch (ActivityNotFoundException e) {
            Log.i("LikeDialog", "no app to show " + content.getObjectId());
        }
    }
}
