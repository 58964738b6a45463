/*
 * ButterKnife view binder for AuthActivity: runs the base binder for the shared toolbar views,
 * then binds the username and password fields and routes submit clicks to onSubmit; unbind clears
 * both fields after the base ones.
 */
package com.lanravex.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;

public class AuthActivity$$ViewBinder<T extends AuthActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = finder.castView(view, R.id.username, "field 'username'");
    view = finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = finder.castView(view, R.id.password, "field 'password'");
    // findRequiredView fails if the layout lacks this ID. The debouncing listener drops clicks
    // that arrive in quick succession, so repeated taps send fewer login requests.
    view = finder.findRequiredView(source, R.id.submit, "method 'onSubmit'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onSubmit();
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.username = null;
    target.password = null;
  }
}
