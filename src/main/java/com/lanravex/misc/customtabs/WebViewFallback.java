/*
 * Fallback that opens the URL in the app's WebViewActivity, passing the URL as a string and the
 * title as intent extras.
 */
package com.lanravex.misc.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanravex.activities.WebViewActivity;

public class WebViewFallback implements CustomTabsLauncher.CustomTabsFallback {
    @Override
    public void openFallback(Activity activity, Uri url, String title) {
        Intent webViewIntent = new Intent(activity, WebViewActivity.class);
        webViewIntent.putExtra("com.lanravex.EXTRA_URL", url.toString());
        webViewIntent.putExtra("com.lanravex.EXTRA_TITLE", title);

        activity.startActivity(webViewIntent);
    }
}
