/*
 * Wires NumberPickerLogic to its layout. bind looks up the group-size and plural text views by id
 * into the target's fields, and routes the plus and minus buttons to increment and decrement.
 * findRequiredView fails with the quoted field or method name when an id is absent. unbind clears
 * the two view fields.
 */
package com.lanravex.misc;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;

public class NumberPickerLogic$$ViewBinder<T extends NumberPickerLogic> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.groupSize = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.group_size, "field 'groupSize'"), R.id.group_size, "field 'groupSize'");
    target.groupPlural = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.group_plural, "field 'groupPlural'"), R.id.group_plural, "field 'groupPlural'");
    ((View) finder.findRequiredView(source, R.id.plus, "method 'increment'")).setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View view) {
            target.increment();
          }
        });
    ((View) finder.findRequiredView(source, R.id.minus, "method 'decrement'")).setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View view) {
            target.decrement();
          }
        });
  }

  @Override
  public void unbind(T target) {
    // Only the view fields are cleared; the click listeners stay attached to the buttons.
    target.groupSize = null;
    target.groupPlural = null;
  }
}
