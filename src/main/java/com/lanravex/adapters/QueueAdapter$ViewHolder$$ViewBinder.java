/*
 * Connects a queue row's name text, detail text and progress bar to the holder by id; unbind sets
 * all three fields back to null.
 */
package com.lanravex.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class QueueAdapter$ViewHolder$$ViewBinder<T extends QueueAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.detail, "field 'detail'");
    target.detail = finder.castView(view, R.id.detail, "field 'detail'");
    // The progress bar is bound as well because the queue rows switch between it and the detail
    // text while queue data is not yet known.
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
  }

  /**
   * After this runs the holder's fields are null, so the holder cannot be used to show a row until
   * bind runs again.
   */
  @Override public void unbind(T target) {
    target.name = null;
    target.detail = null;
    target.progress = null;
  }
}
