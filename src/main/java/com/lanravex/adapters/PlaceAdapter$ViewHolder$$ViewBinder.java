/*
 * Connects the two text views of a place row to its holder: bind looks up the name and detail
 * views by id in the given source and stores them in the holder, and unbind sets both fields back
 * to null.
 */
package com.lanravex.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class PlaceAdapter$ViewHolder$$ViewBinder<T extends PlaceAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView does not accept a missing view, and the quoted label names the field in the
    // error it reports.
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.detail, "field 'detail'");
    target.detail = finder.castView(view, R.id.detail, "field 'detail'");
  }

  @Override public void unbind(T target) {
    target.name = null;
    target.detail = null;
  }
}
