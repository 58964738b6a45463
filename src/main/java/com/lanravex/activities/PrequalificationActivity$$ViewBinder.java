/*
 * Looks up the button container and the choose label by id after the base binder runs, casting
 * each view to its field's type, and sets both fields back to null on unbind; findRequiredView
 * fails if either id is missing.
 */
package com.lanravex.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;

public class PrequalificationActivity$$ViewBinder<T extends PrequalificationActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.button_container, "field 'container'");
    target.container = (ViewGroup) finder.castView(view, R.id.button_container, "field 'container'");
    view = finder.findRequiredView(source, R.id.choose, "field 'chooseText'");
    target.chooseText = (TextView) finder.castView(view, R.id.choose, "field 'chooseText'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.container = null;
    target.chooseText = null;
  }
}
