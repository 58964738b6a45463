/*
 * Connects the tutorial page's image, main text and detail text views to the fragment by id, and
 * sets all three fields back to null on unbind.
 */
package com.lanravex.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class TutorialFragment$$ViewBinder<T extends TutorialFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = finder.castView(view, R.id.image, "field 'image'");
    // The text id fills the field textView and the detail id fills detailView, so the field names
    // do not match the ids one to one.
    view = finder.findRequiredView(source, R.id.text, "field 'textView'");
    target.textView = finder.castView(view, R.id.text, "field 'textView'");
    view = finder.findRequiredView(source, R.id.detail, "field 'detailView'");
    target.detailView = finder.castView(view, R.id.detail, "field 'detailView'");
  }

  @Override public void unbind(T target) {
    target.image = null;
    target.textView = null;
    target.detailView = null;
  }
}
