/*
 * Shows a web page whose URL and toolbar title come from intent extras, with JavaScript enabled.
 */
package com.lanravex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;

import com.lanravex.R;

public class WebViewActivity extends BaseActivity {
    @Bind(R.id.webview) WebView mWebView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindLayout(R.layout.activity_webview);
        Intent intent = getIntent();
        String url = intent.getStringExtra("com.lanravex.EXTRA_URL");

        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl(url);

        String pageTitle = intent.getStringExtra("com.lanravex.EXTRA_TITLE");
        setupToolbarTitle(pageTitle);
    }
}
