/*
 * Binds the place screen's list and swipe-refresh views by id after the base binder has bound its
 * own views, and sets both fields back to null on unbind; findRequiredView fails if either id is
 * missing from the layout.
 */
package com.lanravex.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.lanravex.R;

public class PlaceActivity$$ViewBinder<T extends PlaceActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = (RecyclerView) finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.swipe, "field 'swipe'");
    target.swipe = (SwipeRefreshLayout) finder.castView(view, R.id.swipe, "field 'swipe'");
  }

  /**
   * The base unbind runs first, then this binder clears only the two fields it set in bind.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.list = null;
    target.swipe = null;
  }
}
