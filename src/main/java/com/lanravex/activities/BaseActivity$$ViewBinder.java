/*
 * ButterKnife view binder shared by BaseActivity subclasses: it looks up seven toolbar, subtitle,
 * notification and location views by ID and stores them in the activity's fields, and unbind sets
 * all seven back to null. Each lookup is required, so any layout passed to bindLayout must contain
 * every one of these IDs.
 */
package com.lanravex.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.ui.LocationView;
import com.lanravex.ui.NotificationView;

public class BaseActivity$$ViewBinder<T extends BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'title'");
    target.title = finder.castView(view, R.id.toolbar_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.subtitle_group, "field 'subtitleGroup'");
    // subtitleGroup is declared as a plain View, so no cast is needed.
    target.subtitleGroup = view;
    view = finder.findRequiredView(source, R.id.toolbar_title_subtitle, "field 'titleWithSubtitle'");
    target.titleWithSubtitle = finder.castView(view, R.id.toolbar_title_subtitle, "field 'titleWithSubtitle'");
    view = finder.findRequiredView(source, R.id.toolbar_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.toolbar_subtitle, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.NotificationView, "field 'notificationView'");
    target.notificationView = finder.castView(view, R.id.NotificationView, "field 'notificationView'");
    view = finder.findRequiredView(source, R.id.LocationView, "field 'locationView'");
    target.locationView = finder.castView(view, R.id.LocationView, "field 'locationView'");
  }

  @Override public void unbind(T target) {
    // Nulling the fields drops the activity's references to the old view tree.
    target.toolbar = null;
    target.title = null;
    target.subtitleGroup = null;
    target.titleWithSubtitle = null;
    target.subtitle = null;
    target.notificationView = null;
    target.locationView = null;
  }
}
