// Stand-in for Facebook's com.facebook.share.widget.ShareDialog (the real one shares through its maker's app or servers).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

/**
 * Shows the shared link by handing its URL to the device as a VIEW intent.
 */
public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    // links are the only content the stand-in knows
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, content.getContentUrl()));
        } catch (ActivityNotFoundException e) {
            Log.i("ShareDialog", "no app to show " + content.getContentUrl());
        }
    }
}
