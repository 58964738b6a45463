/*
 * Wires QueueActivity's list, swipe and header fields to views in the inflated layout, and clears
 * them again on unbind. Each lookup is required, so a layout without one of these ids fails at
 * bind time instead of leaving a null field.
 */
package com.lanravex.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class QueueActivity$$ViewBinder<T extends QueueActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.swipe, "field 'swipe'");
    target.swipe = finder.castView(view, R.id.swipe, "field 'swipe'");
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = finder.castView(view, R.id.header, "field 'header'");
  }

  /**
   * Calls super first, then nulls the three view fields so the activity no longer holds these
   * views.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.list = null;
    target.swipe = null;
    target.header = null;
  }
}
