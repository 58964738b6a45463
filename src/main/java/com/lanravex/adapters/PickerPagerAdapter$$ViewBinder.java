/*
 * ButterKnife binder that binds the previous and next buttons from a root view into
 * PickerPagerAdapter and wires each one to onPrevious or onNext through a debouncing listener,
 * which ignores rapid repeated taps. unbind only nulls the two fields.
 */
package com.lanravex.adapters;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;

public class PickerPagerAdapter$$ViewBinder<T extends PickerPagerAdapter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.previous, "field 'previous' and method 'onPrevious'");
    target.previous = finder.castView(view, R.id.previous, "field 'previous'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrevious();
      }
    });
    view = finder.findRequiredView(source, R.id.next, "field 'next' and method 'onNext'");
    target.next = finder.castView(view, R.id.next, "field 'next'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
  }

  @Override public void unbind(T target) {
    target.previous = null;
    target.next = null;
  }
}
