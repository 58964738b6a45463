/*
 * Binds SettingsActivity's phone, buttonsHolder and progress fields to layout views, and hooks the
 * submit, license and privacy views to onSubmit, onLicense and onPrivacy. Every lookup is
 * required, so a missing id fails at bind time. unbind clears the three fields only; the click
 * listeners stay on their views.
 */
package com.lanravex.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.phone = finder.castView(view, R.id.phone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.buttons_holder, "field 'buttonsHolder'");
    // buttonsHolder is declared as a plain View, so it is stored without a cast.
    target.buttonsHolder = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.submit, "method 'onSubmit'");
    // The debouncing listener ignores a click that follows right after another, so a quick double
    // tap reaches onSubmit once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onSubmit();
      }
    });
    view = finder.findRequiredView(source, R.id.license, "method 'onLicense'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onLicense();
      }
    });
    view = finder.findRequiredView(source, R.id.privacy, "method 'onPrivacy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onPrivacy();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.phone = null;
    target.buttonsHolder = null;
    target.progress = null;
  }
}
