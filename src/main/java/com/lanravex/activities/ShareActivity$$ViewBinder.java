/*
 * Connects the share screen's views to its activity. bind looks up each required view in source
 * and keeps only end as a field on the target. It gives every view a debounced click listener that
 * forwards to the matching handler on the activity. unbind clears that one stored field.
 */
package com.lanravex.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ButterKnife.ViewBinder<T> {
   @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
      View view;
      // findRequiredView fails with the given description if the view is missing from the layout,
      // so each listed view must exist.
      view = finder.findRequiredView(source, 2131165271, "field 'end' and method 'onEnd'");
      target.end = finder.castView(view, 2131165271, "field 'end'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onEnd();
        }
      });
      view = finder.findRequiredView(source, 2131165302, "method 'onLike'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onLike();
        }
      });
      view = finder.findRequiredView(source, 2131165278, "method 'onShare'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onShare();
        }
      });
      view = finder.findRequiredView(source, 2131165367, "method 'onSMS'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onSMS();
        }
      });
      view = finder.findRequiredView(source, 2131165308, "method 'onMail'");
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onMail();
        }
      });
   }

   /**
    * Only end is cleared, because the other views get listeners but are never stored on the
    * target.
    */
   @Override public void unbind(T target) {
      target.end = null;
   }
}
