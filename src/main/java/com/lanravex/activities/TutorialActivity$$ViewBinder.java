/*
 * ButterKnife binder for TutorialActivity: bind looks up the pager and indicator views by id,
 * casts them into the target's fields, and wires the close_tuto view to call onClose through a
 * debouncing listener. unbind clears both view fields but leaves the click listener set on the
 * view.
 */
package com.lanravex.activities;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;
import com.lanravex.ui.CirclePageIndicator;

public class TutorialActivity$$ViewBinder<T extends TutorialActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.close_tuto, "method 'onClose'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClose();
      }
    });
  }

  @Override public void unbind(T target) {
    target.pager = null;
    target.indicator = null;
  }
}
