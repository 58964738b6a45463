/*
 * ButterKnife binder for WebViewActivity that runs the BaseActivity binder first and then binds
 * the webview id into mWebView. unbind clears the parent's fields before nulling mWebView.
 */
package com.lanravex.activities;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class WebViewActivity$$ViewBinder<T extends WebViewActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webview, "field 'mWebView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mWebView = null;
  }
}
